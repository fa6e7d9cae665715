package com.intel.sdi.Server;

import com.intel.sdi.networkthing.NetworkObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Accepts clients on one thread and gives each a ClientTask thread. Clients that sent the same
 * game id are paired in arrival order. Raw bytes are relayed from each client to its partner
 * without reading the packet framing.
 */
public class Server extends NetworkObject implements Runnable {
	/*************************************************
	 * Server.java
	 * <p>
	 * Handles listening for and accepting clients to create pairs, forwarding data from one client to the other.
	 *************************************************/

	/*************************************************
	 * Private member variables
	 *************************************************/

	// Keeps server on
	private boolean running = false;
	// Socket that connects this server to clients
	private ServerSocket serverSocket = null;
	/**
	 * Written only by the accepting thread, which passes it to the new task in addClient.
	 */
	private Socket clientSocket = null;
	// A reference to an individual client socket connection.
	private ClientTask clientTask;
	// The queue for client connections
	private LinkedList<ClientTask> clientTaskList = new LinkedList<ClientTask>();
	// Stores clients that have yet to be paired.
	private HashMap<Integer, LinkedList<ClientTask>> unpairedClients = new HashMap<Integer, LinkedList<ClientTask>>();
	// The number of clients that have connected so far.
	private int clientCount = 0;
	
	/*************************************************
	 * Constructors
	 *************************************************/

	/**
	 * Server.java constructor.
	 *
	 * @param port
	 */
	public Server( int port ) {
		setPort(port);
	}

	/*************************************************
	 * Methods
	 *************************************************/
	
	/**
	 * Turns on the server.
	 */
	public void start() {
		// Port 0 leaves running false, so run() skips the accept loop.
		if (getPort() != 0) {
			running = true;
			setupServer();
		}
	}
	
	/**
	 * Turns off the server.
	 */
	public void stop() {
		running =  false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the server socket and displays debug information.
	 */
	public void setupServer() {

		// Create the server socket.
		try {
			serverSocket = new ServerSocket(getPort());
			System.out.println("Server listening on port: " + getPort() + ".");	
		} catch (IOException e) {
			e.printStackTrace();
			// A bind failure leaves running false, so run() skips the accept loop.
			running = false;
		}
	}
	
	/**
	 * Creates a new ClientTask thread when a client connects to the server.
	 */
	public void addClient() {
		// Create a thread to handle the clients connection.
		clientTask = new ClientTask(clientSocket);
		// The lock covers clientCount++ and the task list, which ClientTask threads also change
		// under this lock.
		synchronized (this) {
			// Add the client to the list of client threads
			clientTaskList.addLast(clientTask);
			// Have the thread set its client id to indicate the order in which this client connected.
			clientTask.setClientId();
			// Start seeking pairs for this client.
			new Thread(clientTaskList.getLast()).start();
		}
	}
	
	/**
	 * Puts the client in a list of clients waiting to be paired.
	 * 
	 * @param clientTask The task of the client to be paired.
	 */
	public void addClientToUnpaired(ClientTask clientTask) {
		int gameId = clientTask.gameId;
		synchronized (this) {
			if (!unpairedClients.containsKey(gameId)) {
				unpairedClients.put(gameId, new LinkedList<ClientTask>());
			}
			unpairedClients.get(gameId).addLast(clientTask);
			// Waiting clients are paired first-come, two at a time, so at most one stays queued
			// per game id. The PAIRED code is written to both while this lock is held.
			while (unpairedClients.get(gameId).size() >= 2) {
				ClientTask c1 = unpairedClients.get(gameId).removeFirst();
				ClientTask c2 = unpairedClients.get(gameId).removeFirst();
				c1.addPair(c2);
				c2.addPair(c1);
			}
		}
	}


	/**
	 * Allows the server to be started in its own thread.
	 */
	@Override
	public void run() {
		start();
		while (running) {
			// Use the socket to wait until a client attempts to connect.
			try {
				// After stop() closes the socket, accept throws and the loop ends because running
				// is already false.
				clientSocket = serverSocket.accept();
				clientSocket.setTrafficClass(28);
				clientSocket.setPerformancePreferences(0, 1, 0);
				clientSocket.setTcpNoDelay(true);
				clientSocket.setKeepAlive(false);
				clientSocket.setSendBufferSize(32768);
				clientSocket.setReceiveBufferSize(32768);
				// A client silent for 15 s makes read throw, which ends its task. Clients send
				// still-alive messages every 10 s.
				clientSocket.setSoTimeout(15000);
				System.out.println("Client connected.");	
				addClient();					
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		stop();
	}
	
	/*************************************************
	 * CLIENT THREAD
	 *************************************************/
	// When a client connects to the server, this thread spawns and attempts to find another
	// client to pair off with.
	private final class ClientTask implements Runnable {
		
		private Socket clientSocket = null;
		private InputStream input = null;
		private OutputStream output = null;
		private boolean running = false;
		private boolean paired = false;
		private int clientId;
		private int gameId;
		private ClientTask pair = null;
		// Used for timed sending of "i'm still here" packets.
		private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		private ScheduledFuture<?> stillAliveMessageHandler;
		/**
		 * Filled once. The scheduler writes its whole array each time.
		 */
		private ByteBuffer stillAliveMessageBuffer = ByteBuffer.allocate(4);

		public ClientTask(Socket s) {
			clientSocket = s;
			setup();
		}
		
		/**
		 * Gets the clients input and output streams
		 */
		public void setup() {
			try {
				input = clientSocket.getInputStream();
				output = clientSocket.getOutputStream();

			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("Client " + clientId + " I/O opened.");
			running = true;
			// Define a ScheduledFuture to use for sending "I'm alive" messages (-3) every 10 seconds.
			// Create the runnable object.  This will be used in the still alive scheduled future
			stillAliveMessageBuffer.putInt(STILL_ALIVE_MESSAGE);
			Runnable stillAliveMessage = new Runnable() {
				public void run() {
					// Only send the still alive message if the client is not paired.
					if (!paired) {
						try {
							output.write(stillAliveMessageBuffer.array());
							output.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
			stillAliveMessageHandler = scheduler.scheduleAtFixedRate(stillAliveMessage, 10, 10, TimeUnit.SECONDS);
		}
		
		/**
		 * Pairs this client with another client.
		 * 
		 * @param p The pair this client is connected to.
		 */
		public void addPair(ClientTask p) {
			// Set the pair
			pair = p;
			// Make this client paired
			paired = true;
			// And notify them they are paired
			try {
				output.write(ByteBuffer.allocate(4).putInt(PAIRED_MESSAGE).array());
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("Pairing client " + clientId + ".");
		}
		
		/**
		 * Unpairs this client from another client.
		 */
		public void removePair() {
			// Send out an unpair notification.
			try {
				// Called on the partner of a leaving client, which then waits again under the same
				// game id. The caller already holds the server lock, and Java locks are reentrant,
				// so addClientToUnpaired does not block.
				output.write(ByteBuffer.allocate(4).putInt(UNPAIRED_MESSAGE).array());
				output.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Delete the pair reference.
			pair = null;
			// And now we are not paired.
			paired = false;
			System.out.println("Unpairing client " + clientId + ".");
			// Place ourselves back in the unpaired clients queue.
			addClientToUnpaired(this);
		}
		
		/**
		 * Sets this client task's client id.
		 */
		public void setClientId() {
			// The clients id is just the order in which the clients connected to the server.
			clientId = clientCount++;
		}
		
		@Override
		public void run() {
			// Just used to hold up to 4KB of data from reading in the clients input.
			// This can be made as big as necessary.
			byte[] buffer = new byte[4096];
			int size = 0;
			try {
				// Get the client's chosen game id.
				ByteBuffer gameIdBuffer = ByteBuffer.allocate(4);
				int read = 0;
				// read can return fewer bytes than asked. Asking for at most 4 - size never
				// consumes bytes past the id, which leaves them for the relay loop.
				while (size < 4) {
					read = input.read(buffer, 0, 4 - size);
					if (read < 0) {
						// If this is thrown, gameId stays 0. The cleanup's remove then finds
						// nothing, because this task was never queued.
						throw new EOFException("Client left before sending its game id.");
					}
					size += read;
					gameIdBuffer.put(buffer, 0, read);
				}
				gameIdBuffer.flip();
				gameId = gameIdBuffer.getInt();
				
				// Put the client in the list of unpaired clients.
				addClientToUnpaired(this);
				while (running) {
					// Receive data from the paired client.
					// If nothing was received do nothing.
					size = input.read(buffer);
					System.out.println("Message from client " + clientId + " received.");
					if (size == 0) {
						;
					// If the number of bytes read is negative, then this connection has been severed.
					} else if (size < 0){
						break;
					// If there was actually data, send it to the paired client if they are still paired.
					} else {
						// This is an arbitrary chunk, not a whole packet. The partner's decoder
						// reassembles packets across reads.
						byte[] b = new byte[size];
						for (int i = 0; i < size; i++) {
							b[i] = buffer[i];
						}
						// A local copy, because removePair on another thread can clear pair
						// between the check and the write.
						ClientTask p = pair;
						// Bytes that arrive while unpaired, still-alive messages included, are
						// dropped.
						if (paired && p != null) {
							// If this write fails, this client's task ends, not the partner's.
							p.output.write(b);
							System.out.println("Message from client " + clientId + " sent.");	
						} else {
							;
						}
					}		
				}
			} catch (IOException e) {
				e.printStackTrace();
				// If we reach this section of code, this client disconnected and we can't continue to receive data.
				// Stop sending and receiving data.
				running = false;
			}
			// Clean up.
			try {
				// Pairing state is checked and changed under the same lock addClientToUnpaired
				// uses.
				synchronized (Server.this) {
					// If we were paired, the pairs connection needs to be cleaned up.
					if (paired && pair != null) {
						pair.removePair();
					// Otherwise, just remove this client from the unpaired list, if it got that far.
					} else if (unpairedClients.containsKey(gameId)) {
						unpairedClients.get(gameId).remove(this);
					}
				}
				// Remove the still alive message and stop the socket I/O.
				stillAliveMessageHandler.cancel(true);
				scheduler.shutdown();
				input.close();
				output.close();
				clientSocket.close();
				// Remove ourselves from the client task list
				synchronized (Server.this) {
					clientTaskList.remove(this);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}	
			System.out.println("Client " + clientId + " disconnecting.");
		}
	}

}
