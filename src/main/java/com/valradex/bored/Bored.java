/*
 * Client that connects to a server found by multicast announcement and reacts to its
 * newline-separated commands each frame. The song loops muted and the system volume is switched
 * through osascript, so begin makes it audible and stop mutes it again. A file command switches
 * draw() into raw mode, where the following bytes are written under data until the announced size
 * has arrived.
 */
package com.valradex.bored;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import processing.core.PApplet;

public class Bored extends PApplet{
	private static final long serialVersionUID = -4019808926648097915L;

	private static final int serverPort = 31337;
	
	InputStream inStream;
	
	AudioPlayer song;
	Minim minim;
	
	/**
	 * Bytes still expected for the current file; set from the file header and counted down by
	 * updateFileTransfer.
	 */
	private int fileTransferRemaining = -1;
	/**
	 * While true, draw() treats incoming bytes as file data rather than commands.
	 */
	private boolean fileTransferring = false;
	private BufferedOutputStream fileOutput;

	public static void main(String[] args) {
		PApplet.main(new String[]{Bored.class.getName()});
	}
	
	@Override
	public void setup(){
		minim = new Minim(this);
		song = minim.loadFile(new File("./").getAbsolutePath()+"/Bored.app/Contents/Resources/data/song.mp3");
		// Blocks until connected, so draw() can always read from inStream.
		connect();
	}
	
	@Override
	public void draw(){
		
		byte[] messageBytes = null;
		
		try {
			if(inStream.available() > 0) {
				messageBytes = new byte[inStream.available()];
				inStream.read(messageBytes);
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		
		if (messageBytes == null) { return; }
		if(!fileTransferring){
			String[] messages = new String(messageBytes).split(BoredConstants.DELIM);
			int read = 0;
			for (String message : messages) {
				// Running byte offset just past this message and its delimiter, used below to
				// locate file data that arrived in the same read as the header.
				read += message.getBytes().length + BoredConstants.DELIM.length();
				System.out.println("msg: " + message+"[end]");
				if(message.startsWith(BoredConstants.beginTag)) {
					setVolume(10);
				} else if (message.startsWith(BoredConstants.playTag)) {
					// The play command carries a delay in milliseconds, e.g. "play 6000"; the
					// frame waits that long before starting the loop at volume 0.
					int delay = Integer.parseInt(message.split(" ")[1]);
					delay(delay);
					song.loop();
					setVolume(0);
				} else if (message.startsWith(BoredConstants.stopTag)) {
					setVolume(0);
				}else if (message.startsWith(BoredConstants.fileTransferTag)){
					startFileTransfer(message);
					// Bytes after the header in this read are already file content, so they are
					// written and the rest is not parsed as commands.
					if(fileTransferring && read < messageBytes.length) {
						updateFileTransfer(Arrays.copyOfRange(messageBytes, read, messageBytes.length));
						break;
					}
				}
			}
		} else {
			updateFileTransfer(messageBytes);
		}
	}
	
	public void connect() {
		MulticastSocket mcast = null;
		try {
			mcast = new MulticastSocket(31338);
			InetAddress group = InetAddress.getByName("224.0.2.13");
			mcast.joinGroup(group);
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		byte[] buf = new byte[128];
		// Packets that are not announcements and failed connects are skipped; the loop ends only
		// once a TCP stream to an announcing host is open.
		while(inStream == null) {			
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				mcast.receive(packet);
				
				String pktString = new String(packet.getData());
				System.out.println("derp: " + pktString);
				if(pktString.startsWith(BoredConstants.amServerTag)) {
					Socket sock = new Socket(packet.getAddress(), serverPort);
					inStream = sock.getInputStream();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		mcast.close();
	}
	
	public void startFileTransfer(String message){
		fileTransferRemaining = Integer.parseInt(message.split(" ")[2]);
		
		File dataDir = new File("data");
		File target = new File(dataDir, "newsound."+message.split(" ")[1]);
		try {
			// Rejects extensions that would place the file outside data, such as ones containing
			// path separators.
			if(!dataDir.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())){
				System.err.println("Rejected file name: " + target.getPath());
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		try {
			fileOutput = new BufferedOutputStream(new FileOutputStream(target));
			fileTransferring = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	private void updateFileTransfer(byte[] message){
		try {
			if(message.length <= fileTransferRemaining){
				fileOutput.write(message);
			} else {
				// Writes only what is still owed: with 100 remaining and a 150-byte chunk, 100
				// bytes are written and the count drops to -50, ending the transfer.
				fileOutput.write(message, 0, fileTransferRemaining);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		fileTransferRemaining -= message.length;
		if(fileTransferRemaining <= 0){
			fileTransferring = false;
			try {
				fileOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("Very nice");
		}
	}
	
	private void setVolume(int vol){
		try {
			String[] command = {"osascript", "-e", "set volume " + vol};
			Runtime.getRuntime().exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
