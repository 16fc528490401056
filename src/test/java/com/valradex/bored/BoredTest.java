/*
 * Tests a BoredServer and Bored clients running in one process. Each test runs the server's setup,
 * then joins clients by running their setup on a helper thread while the test thread keeps calling
 * server.draw until the client list grows. Tests press space through the server's key handler and
 * call draw by hand to move the turns. They then check what clients read from their input streams,
 * or the volume lines logged for them.
 */
package com.valradex.bored;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Runs inside the loopback-only network of stubs/bin/java, where the volume each client asks for lands in osascript.log
public class BoredTest {
	/**
	 * JUnit 4 builds a new instance for each test, so every test gets its own server and empty
	 * client list.
	 */
	BoredServer server = new BoredServer();
	Path log = Paths.get("osascript.log");

	@Before
	public void start() throws IOException {
		// Clearing the log lets volumes count only the lines written during this test.
		Files.deleteIfExists(log);
		server.setup();
	}

	@After
	public void close() throws IOException {
		server.sock.close();
	}

	Bored join() throws InterruptedException {
		Bored client = new Bored();
		client.sketchPath(); // set, as PApplet.runSketch does before setup()
		Thread setup = new Thread(client::setup);
		setup.start();
		// The target is taken before the loop: one more client than are registered now.
		int count = server.clients.size() + 1;
		// The test thread keeps calling draw so the server can register the new client while its
		// setup runs on the other thread.
		while(server.clients.size() < count) { server.draw(); }
		// Joining ensures the client's setup has finished before the test uses its streams.
		setup.join();
		return client;
	}

	void space() {
		server.key = ' ';
		server.keyPressed();
	}

	void receive(Bored client) throws Exception {
		// Polls every 5 ms until the server has sent something, then lets the client's draw handle
		// it.
		while(client.inStream.available() == 0) { Thread.sleep(5); }
		client.draw();
	}

	// what the client asked osascript for, once it has asked count times
	List<String> volumes(Bored client, int count) throws Exception {
		receive(client);
		// The log may appear or grow after draw returns, so this waits until it has at least count
		// lines.
		while(!Files.exists(log) || Files.readAllLines(log).size() < count) { Thread.sleep(5); }
		return Files.readAllLines(log);
	}

	String[] sent(Bored client) throws Exception {
		// The pause lets every pending message arrive before the available bytes are read. For
		// example, "stop\nbegin\n" splits to [stop, begin], because split drops the trailing empty
		// string.
		Thread.sleep(100);
		byte[] bytes = new byte[client.inStream.available()];
		client.inStream.read(bytes);
		return new String(bytes).split("\n");
	}

	@Test(timeout = 10000)
	public void clientFindsServer() throws Exception {
		Bored client = join();
		assertEquals(1, server.clients.size());
		assertTrue(client.inStream != null);
	}

	@Test(timeout = 30000)
	public void spaceStartsPlayAndSoloGoesRound() throws Exception {
		Bored first = join(), second = join();
		space();
		long start = System.currentTimeMillis();
		assertEquals("[set volume 0]", volumes(first, 1).toString());
		// The first volume command comes more than 4 seconds after the space.
		assertTrue(System.currentTimeMillis() - start > 4000);
		assertTrue(first.song.isLooping());
		volumes(second, 2);
		assertTrue(second.song.isLooping());

		// With two clients, draw moves the solo from index 0 to 1: the first client is set to 0
		// and the second to 10.
		server.draw();
		assertEquals(1, server.playIndex);
		assertEquals("set volume 0", volumes(first, 3).get(2));
		assertEquals("set volume 10", volumes(second, 4).get(3));
		Thread.sleep(server.playTime + 1);
		// After playTime, the turn wraps back to index 0.
		server.draw();
		assertEquals(0, server.playIndex);
		assertEquals("set volume 0", volumes(second, 5).get(4));
		assertEquals("set volume 10", volumes(first, 6).get(5));
	}

	@Test(timeout = 10000)
	public void finaleBeginsEveryClientAndEndsTheTurns() throws Exception {
		Bored first = join(), second = join();
		Field delay = BoredServer.class.getDeclaredField("allTurnOnDelay");
		delay.setAccessible(true);
		delay.set(server, -2001L); // the start lies 2 s ahead of the space
		space();
		server.draw();
		Thread.sleep(server.playTime + 1);
		server.draw();
		for(Bored client : new Bored[]{first, second}) {
			String[] messages = sent(client);
			assertEquals(2, messages.length);
			assertEquals("begin", messages[1]);
		}

		delay.set(server, 55940L); // the turns come back in the next performance
		space();
		space();
		server.draw();
		assertEquals("begin", sent(second)[2]);
	}

	@Test(timeout = 10000)
	public void soloGoesOnWithNoClientOrFailedOnes() throws Exception {
		space();
		server.draw(); // no client yet
		OutputStream gone = new OutputStream() {
			public void write(int b) throws IOException { throw new IOException("gone"); }
		};
		ByteArrayOutputStream kept = new ByteArrayOutputStream();
		server.clients.add(kept);
		server.clients.add(gone); // the last one fails on begin
		server.draw();
		Thread.sleep(server.playTime + 1);
		server.draw();
		// The kept stream received both stops and the begin, even though the client after it
		// failed.
		assertEquals("stop\nstop\nbegin\n", kept.toString());
		server.clients.set(0, gone); // the only one fails on stop
		Thread.sleep(server.playTime + 1);
		server.draw();
		// The server drops every client whose write failed, which leaves the list empty.
		assertTrue(server.clients.isEmpty());
	}

	@Test(timeout = 10000)
	public void secondSpaceStopsEveryClient() throws Exception {
		Bored first = join(), second = join();
		space();
		space();
		for(Bored client : new Bored[]{first, second}) {
			assertEquals("stop", sent(client)[1]);
		}
	}

	@Test(timeout = 10000)
	public void clientSavesSentFileInData() throws Exception {
		Bored client = join();
		Path saved = Paths.get("data", "newsound.txt");
		Files.deleteIfExists(saved);
		// The header gives an extension and a byte count. The next 5 bytes are saved as
		// data/newsound.txt.
		server.clients.get(0).write("file txt 5\n".getBytes());
		receive(client);
		server.clients.get(0).write("hello".getBytes());
		receive(client);
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(saved));
		server.clients.get(0).write("file txt 5\nhowdy".getBytes()); // header and bytes in one read
		receive(client);
		assertArrayEquals("howdy".getBytes(), Files.readAllBytes(saved));

		new File("data/newsound.x").mkdir(); // lets the path resolve, so only the check stops it
		// The extension holds a path that climbs out of data, and the test checks that nothing is
		// written there.
		server.clients.get(0).write("file x/../../evil 3\n".getBytes());
		receive(client);
		server.clients.get(0).write("abc".getBytes());
		receive(client);
		assertFalse(new File("evil").exists());
	}
}
