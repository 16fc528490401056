/*
 * Server that, while idle, multicasts an announcement each frame and accepts at most one waiting
 * client per frame. Pressing space toggles playback: clients get a play command with a delay so
 * they start looping together, then the server passes begin from client to client every playTime
 * ms. Once allTurnOnDelay has passed since the start, every client gets begin and the cycling
 * stops.
 */
package com.valradex.bored;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import processing.core.PApplet;

public class BoredServer extends PApplet {
	private static final long serialVersionUID = -1885112600313437399L;
	
	ServerSocket sock;
	ArrayList<OutputStream> clients = new ArrayList<OutputStream>();
	
	boolean playing = false;
	
	int playIndex = 0;
	/**
	 * Milliseconds each client stays audible before the next takes over.
	 */
	long playTime = 500;
	private long lastSwitch;
	
	private boolean allTurnedOn = false;
	private long startTime;
	private long allTurnOnDelay = 55940;
	
	private DatagramSocket broadcast;
	private DatagramPacket amServerPacket;
	
	public static void main(String[] args) {
		PApplet.main(new String[]{BoredServer.class.getName()});
	}
	
	@Override
	public void setup() {
		try {
			sock = new ServerSocket(31337);
			// A short accept timeout keeps draw() from stalling the sketch when nobody is
			// connecting.
			sock.setSoTimeout(10);
			
			broadcast = new DatagramSocket();
			InetAddress group = InetAddress.getByName("224.0.2.13");
			amServerPacket = new DatagramPacket(BoredConstants.amServerTag.getBytes(), BoredConstants.amServerTag.length(), group, 31338);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void draw() {
		try {
			if(!playing) {
				broadcast.send(amServerPacket);
				
				Socket client = sock.accept();
				clients.add(client.getOutputStream());
				System.out.println("I has a client! " + client.getInetAddress());
			}
		} catch(SocketTimeoutException e) {
			// Do nothing, when no connections, just keep truckin on
		} catch(IOException e) {
			e.printStackTrace();
		}
		
		if(playing && !clients.isEmpty() && lastSwitch + playTime < System.currentTimeMillis()) {
			// Sent once per playback; allTurnedOn then blocks further cycling until the next
			// start.
			if(!allTurnedOn && startTime + allTurnOnDelay < System.currentTimeMillis()) {
				System.out.println("BOOM BOOM POW");
				for(OutputStream os : clients) {
					try { os.write((BoredConstants.beginTag + BoredConstants.DELIM).getBytes()); }
					catch (IOException e) { e.printStackTrace(); }
				}
				allTurnedOn = true;
				return;
			}
			
			if(allTurnedOn) {
				return;
			}
			
			lastSwitch = System.currentTimeMillis();
			try {
				System.out.println("sending out stop to " + playIndex);
				clients.get(playIndex).write((BoredConstants.stopTag + BoredConstants.DELIM).getBytes());
			} catch(IOException e) {
				// A client whose write fails is dropped; if none remain there is nobody to rotate
				// to.
				clients.remove(playIndex);
				e.printStackTrace();
				if(clients.isEmpty()) return;
			}
			
			// Wraps round the list, e.g. with three clients index 2 moves to 0.
			playIndex = (playIndex + 1) % clients.size();
			
			try {
				System.out.println("sending out start to " + playIndex);
				clients.get(playIndex).write((BoredConstants.beginTag + BoredConstants.DELIM).getBytes());
			} catch(IOException e) {
				clients.remove(playIndex);
				e.printStackTrace();
				// Removing the last entry leaves playIndex past the end, so it wraps to the first
				// client.
				if(playIndex == clients.size()) playIndex = 0;
			}
		}
	}
	
	@Override
	public void keyPressed() {
		if(key != ' ') return;
		
		playing = !playing;
		
		if(playing) { startPlayback(); }
		else { stopPlayback(); }
	}

	// Each client is told how long to wait before it starts looping the song
	private void startPlayback() {
		// startTime is two seconds ahead, so the delay starts near 6000 ms and shrinks as the loop
		// runs, making each client start at about startTime plus 4000.
		startTime = System.currentTimeMillis() + 2000;
		allTurnedOn = false;
		for(OutputStream client : clients) {
			try {
				System.out.println("sending out stuff");
				int timeDelay = (int)(4000 - (System.currentTimeMillis()-startTime));
				client.write((BoredConstants.playTag + " " + timeDelay + BoredConstants.DELIM).getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void stopPlayback() {
		for(OutputStream client : clients) {
			try {
				client.write((BoredConstants.stopTag + BoredConstants.DELIM).getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
