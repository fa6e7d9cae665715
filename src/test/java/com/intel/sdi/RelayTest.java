/*
 * Exercises a relay server and its clients over loopback sockets: most tests start a Server on a
 * free port in its own thread, connect Clients that each send a game id, and check the pairing,
 * unpairing and data events those clients report. A Recorder per client queues the callbacks so
 * the test thread can wait on them with a timeout. The server field and the clients list are
 * shared with tearDown, which disconnects whatever a test left open and stops the server. The last
 * two tests play the server's part with a plain ServerSocket.
 */
package com.intel.sdi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.intel.sdi.Client.Client;
import com.intel.sdi.Server.Server;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class RelayTest {

	/*************************************************
	 * Helpers
	 *************************************************/

	// Records what a client tells its front end, in order.
	private static final class Recorder implements Client.ClientConnectionHandler {
		/**
		 * Blocking queues hand events from the client's threads to the test thread; next returns
		 * null after five seconds, which then fails the caller's assertEquals.
		 */
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
		final LinkedBlockingQueue<byte[]> data = new LinkedBlockingQueue<byte[]>();
		Client client;

		public void onConnectionEstablished() { events.add("established"); }
		public void onConnectionLost() { events.add("lost"); }
		/**
		 * Keeps the whole backing array, so sendAndExpect passes only if the buffer handed in is
		 * exactly as long as the packet sent.
		 */
		public void onDataReceived(ByteBuffer b) { data.add(b.array()); }
		public void onPaired() { events.add("paired"); }
		public void onUnpaired() { events.add("unpaired"); }

		String next() throws InterruptedException {
			return events.poll(5, TimeUnit.SECONDS);
		}
	}

	private Server server;
	private Thread serverThread;
	private int port;
	private final List<Client> clients = new ArrayList<Client>();

	private void startServer() throws IOException {
		// Port 0 lets the OS choose a free port; the probe is closed so the Server can bind that
		// number.
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		server = new Server(port);
		serverThread = new Thread(server);
		serverThread.start();
	}

	// Connects a client once the server listens.
	private Recorder connect(int gameId) throws Exception {
		Recorder r = new Recorder();
		// The server thread may not be listening yet, so a refused connection is retried every 50
		// ms with a fresh Client; after tries 0 to 50, about 2.5 s, the ConnectException is
		// rethrown.
		for (int tries = 0; ; tries++) {
			r.client = new Client(InetAddress.getLoopbackAddress(), port, r, gameId);
			try {
				r.client.start();
				break;
			} catch (ConnectException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		// Only a started client is registered, so tearDown disconnects just those.
		clients.add(r.client);
		assertEquals("established", r.next());
		return r;
	}

	// Connects two clients of one game id and waits until they are paired.
	private Recorder[] pair(int gameId) throws Exception {
		Recorder a = connect(gameId);
		Recorder b = connect(gameId);
		assertEquals("paired", a.next());
		assertEquals("paired", b.next());
		return new Recorder[] { a, b };
	}

	private static byte[] packet(int id, int length) {
		// Packet layout is a length prefix, the id as an int, then filler bytes id + position. For
		// id 1 and length 8: 12 bytes, prefix 8, id 1, then bytes 9, 10, 11, 12. Length must be at
		// least 4 for the id to fit.
		ByteBuffer b = ByteBuffer.allocate(4 + length).putInt(length).putInt(id);
		while (b.hasRemaining()) {
			b.put((byte) (id + b.position()));
		}
		return b.array();
	}

	private static void sendAndExpect(Recorder from, Recorder to, int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			// Packet i carries 8 + 300 * i bytes after its prefix, so with count 30 the last
			// carries 8708.
			from.client.sendPacket(ByteBuffer.wrap(packet(i, 8 + 300 * i)));
		}
		// Every packet is sent before any is read, so the receiver must keep order and rebuild
		// packets split across reads.
		for (int i = 0; i < count; i++) {
			assertArrayEquals(packet(i, 8 + 300 * i), to.data.poll(5, TimeUnit.SECONDS));
		}
	}

	private void disconnect(Recorder r) {
		// Removed first so tearDown does not disconnect it a second time.
		clients.remove(r.client);
		r.client.disconnect();
	}

	@After
	public void tearDown() {
		for (Client c : clients) {
			c.disconnect();
		}
		if (server != null) {
			server.stop();
		}
	}

	/*************************************************
	 * Jobs
	 *************************************************/

	@Test
	public void clientsOfOneGameArePairedAndOthersAreNot() throws Exception {
		startServer();
		Recorder a = connect(1);
		Recorder other = connect(7);
		Recorder b = connect(1);
		assertEquals("paired", a.next());
		assertEquals("paired", b.next());
		assertTrue(a.client.isPaired() && b.client.isPaired());
		// Game 7 has only one client, so no event may arrive for it.
		assertNull(other.events.poll(300, TimeUnit.MILLISECONDS));
		assertFalse(other.client.isPaired());
		// One whose first write holds a packet after its game id is paired all the same.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// Sixteen bytes in one write: game id 7, then a packet with prefix 8 and eight zero
			// bytes. The server must split the id off before pairing.
			s.getOutputStream().write(ByteBuffer.allocate(16).putInt(7).putInt(8).array());
			assertEquals("paired", other.next());
		}
	}

	@Test
	public void packetsSentBackToBackArriveWholeAndInOrder() throws Exception {
		startServer();
		Recorder[] p = pair(1);
		// The last ones are bigger than the receive buffer.
		sendAndExpect(p[0], p[1], 30);
		// A burst of more packets than the send queue holds.
		for (int i = 0; i < 200; i++) {
			p[1].client.sendPacket(ByteBuffer.wrap(packet(1, 8)));
		}
		for (int i = 0; i < 200; i++) {
			assertArrayEquals(packet(1, 8), p[0].data.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void partnerOfALeavingClientIsPairedWithTheWaitingOne() throws Exception {
		startServer();
		Recorder[] p = pair(2);
		Recorder a = p[0], b = p[1];
		Recorder c = connect(2);
		// Let the server queue C before A leaves.
		Thread.sleep(500);
		disconnect(a);
		assertEquals("unpaired", b.next());
		assertEquals("paired", b.next());
		assertEquals("paired", c.next());
		sendAndExpect(c, b, 1);
		sendAndExpect(b, c, 1);
	}

	@Test
	public void disconnectLeavesNoThreadOfThatClientRunning() throws Exception {
		startServer();
		// Taken after startServer, so the server thread itself is never counted as left over.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		Recorder[] p = pair(3);
		disconnect(p[0]);
		disconnect(p[1]);
		// And one that leaves before its game id is read: the server closes its end too.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// Only two of the four game-id bytes are sent; read returning -1 shows the server
			// closed its side.
			s.getOutputStream().write(new byte[2]);
			s.shutdownOutput();
			s.setSoTimeout(2000);
			assertEquals(-1, s.getInputStream().read());
		}
		Set<Thread> left = new HashSet<Thread>();
		// Polls up to 60 times at 50 ms, about 3 s, for threads started since the snapshot to end.
		for (int i = 0; i < 60; i++) {
			left = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
			left.removeAll(before);
			if (left.isEmpty()) {
				break;
			}
			Thread.sleep(50);
		}
		assertEquals(new HashSet<Thread>(), left);
	}

	@Test
	public void stoppedServerKeepsRelayingBetweenPairs() throws Exception {
		startServer();
		final List<Throwable> uncaught = new ArrayList<Throwable>();
		// Collects anything the server thread throws while stopping, to prove stop ends it
		// quietly.
		serverThread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		Recorder[] p = pair(4);
		server.stop();
		serverThread.join(2000);
		assertFalse(serverThread.isAlive());
		assertEquals(new ArrayList<Throwable>(), uncaught);
		sendAndExpect(p[0], p[1], 5);
		sendAndExpect(p[1], p[0], 5);
	}

	@Test
	public void clientIsToldWhenTheServerClosesItsConnection() throws Exception {
		// The test accepts the client itself, reads its 4-byte game id and closes the socket,
		// which must be reported as lost.
		try (ServerSocket end = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = end.getLocalPort();
			Recorder a = connect(5);
			try (Socket s = end.accept()) {
				assertEquals(5, ByteBuffer.wrap(s.getInputStream().readNBytes(4)).getInt());
			}
			assertEquals("lost", a.next());
		}
	}

	@Test
	public void collabTestClientEndsWhenItsConnectionIsLostBeforeItIsPaired() throws Exception {
		// CollabTestClient is loaded by name and its main run on a thread; it must connect to port
		// 51515, send game id 2, and return within five seconds once the socket closes unpaired.
		try (ServerSocket end = new ServerSocket(51515)) {
			Thread main = new Thread(() -> {
				try {
					Class.forName("CollabTestClient").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			});
			main.start();
			try (Socket s = end.accept()) {
				assertEquals(2, ByteBuffer.wrap(s.getInputStream().readNBytes(4)).getInt());
			}
			main.join(5000);
			assertFalse(main.isAlive());
		}
	}
}
