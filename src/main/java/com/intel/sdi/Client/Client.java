package com.intel.sdi.Client;

import com.intel.sdi.networkthing.NetworkObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Connects to the server and sends the game id. Outgoing packets go through a queue on a send
 * thread; incoming bytes are split back into packets on a receive thread. Data and pairing
 * callbacks run on the receive thread.
 */
public class Client extends NetworkObject {

	/*************************************************
	 * Private member variables
	 *************************************************/

	// Socket that connects this client to the server
	private Socket clientSocket = null;
	
	// The handlers.
	private ClientConnectionHandler clientConnectionHandler;
	private ClientReceiveTask clientReceiveTask;
	private Thread clientReceiveTaskThread;
	private ClientSendTask clientSendTask;
	private Thread clientSendTaskThread;
	// A queue to store data we want to send to the server.  This is created so that any thread can add data
	// to it but only one thread removes packets and sends them.
	private ArrayBlockingQueue<byte[]> itemsToSend = new ArrayBlockingQueue<byte[]>(50);

	private int gameId;
	
	private boolean paired = false;
	
	/*************************************************
	 * Constructors
	 *************************************************/

	/**
	 * Client.java constructor without a server address.
	 *
	 * @param cch
	 */
	public Client(ClientConnectionHandler cch) {
		clientConnectionHandler = cch;
		// Port 0 makes connectToServer do nothing until setAddress supplies a real address.
		setAddress(null, 0);
	}

	/**
	 * Client.java constructor with arguments.
	 *
	 * @param host
	 * @param port
	 * @param cch
	 * @param gameId
	 */
	public Client(InetAddress host, int port, ClientConnectionHandler cch, int gameId) {
		setAddress(host, port);
		clientConnectionHandler = cch;
		this.gameId = gameId;
	}

	/*************************************************
	 * Methods
	 *************************************************/
	
	/**
	 * Sets the specifications for how to connect to the server.
	 *
	 * @param host host's address
	 * @param port port number
	 */
	public void setAddress(InetAddress host, int port) {
		setHost(host);
		setPort(port);
	}
	
	
	/**
	 * Connects to the server and starts the sending and receiving threads.
	 *
	 * @throws IOException
	 */
	public void start() throws IOException {
		// Connection
		connectToServer();
		// Set up the receiving and sending threads only if we are connected
		if (clientSocket != null && clientSocket.isConnected()) {
			clientReceiveTask = new ClientReceiveTask();
			clientReceiveTaskThread = new Thread(clientReceiveTask);
			clientReceiveTaskThread.start();
			// The send task's start() queues the game id. The server reads those 4 bytes, without
			// a length prefix, before anything else.
			clientSendTask = new ClientSendTask();
			clientSendTaskThread = new Thread(clientSendTask);
			clientSendTaskThread.start();		}
	}
	
	/**
	 * Cuts the connection between the client and the server.
	 */
	public void stop() {
		try {
			// The sending side stops first. The interrupt frees a send thread blocked in take().
			if (clientSendTask != null) {
				clientSendTask.stop();
				clientSendTaskThread.interrupt();
				clientSendTaskThread.join();
				clientSendTaskThread = null;
			}
			if (clientReceiveTask != null) {
				clientReceiveTask.stop();
				clientReceiveTaskThread.interrupt();
				clientReceiveTaskThread.join();
				clientReceiveTaskThread = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		try {
			if (clientSocket != null) {
				// With linger off, close() does not wait for unsent data.
				clientSocket.setSoLinger(false, 0);
				clientSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Disconnects this client from the server.
	 */
	public void disconnect() {
		System.out.println("Client disconnecting.");
		stop();
	}
	
	/**
	 * Creates the server connection.  Assumes data relevant to the server connection,
	 * such as host and port, already exists.
	 *
	 * @throws IOException
	 */
	public void connectToServer() throws IOException {
		// Do not connect if we are already connected or if we do not have specifications for
		// how to connect to the server
		if (clientSocket == null && getHost() != null && getPort() != 0) {
			// Create this client's socket and set it to connect with the server
			clientSocket = new Socket();
			// These are the same options the server sets on accepted sockets.
			clientSocket.setTrafficClass(28);
			// Latency is ranked above connection time and bandwidth.
			clientSocket.setPerformancePreferences(0, 1, 0);
			clientSocket.setTcpNoDelay(true);
			clientSocket.setKeepAlive(false);
			clientSocket.setSendBufferSize(32768);
			clientSocket.setReceiveBufferSize(32768);
			// A read that waits 15 s throws, and the receive thread treats that as a lost
			// connection. Still-alive messages every 10 s keep reads under that limit.
			clientSocket.setSoTimeout(15000);
			// Gives up after 5 s and throws to the caller of start().
			clientSocket.connect(new InetSocketAddress(getHost(), getPort()), 5000);
			// All inputs and outputs are defined in the threads.
			// Indicate success
			clientConnectionHandler.onConnectionEstablished();
		}
	}
	
	/**
	 * This is called by the application to send a packet.
	 *
	 */
	public void sendPacket(ByteBuffer data) {
		// Packets are dropped silently before start() has connected or after the socket is closed.
		if (clientSocket != null && clientSocket.isConnected() && !clientSocket.isClosed()) {
			clientSendTask.sendPacket(data);
		}
	}

	/**
	 * Called when a pair packet is received.
	 */
	public void onAddPair() {
		System.out.println("Pair packet received.");
		paired = true;
	}

	/**
	 * Called when an unpair packet is received.
	 */
	public void onRemovePair() {
		System.out.println("Unpair packet received.");
		paired = false;
	}
	
	/**
	 * @return Whether the client is paired.
	 */
	public boolean isPaired() {
		return paired;
	}
	
	/**
	 * Enables the front-end to set the ClientConnectionHandler.
	 *
	 * @param cch
	 */
	public void setClientConnectionHandler(ClientConnectionHandler cch) {
		clientConnectionHandler = cch;
	}

	/**
	 * Enables the front-end to get the ClientConnectionHandler.
	 */
	public ClientConnectionHandler getClientConnectionHandler() {
		return clientConnectionHandler;
	}

	/**
	 * Returns whether the client socket is connected.
	 */
	private boolean isConnected() {
		return clientSocket.isConnected();
	}

	/*************************************************
	 * Callback interface
	 *************************************************/

	/**
	 * ClientConnectionHandler Interface
	 * Abstract methods that work as callbacks to notify the front
	 * end that the client event has occurred.
	 */
	public interface ClientConnectionHandler {
		/**
		 * Notify that a connection to another device has been established
		 */
		public void onConnectionEstablished();

		/**
		 * Notify that a connection to another device has been lost
		 */
		public void onConnectionLost();

		/**
		 * Indicate that data has been received from another client
		 *
		 * @param data ByteBuffer that is a copy the data received from another client
		 */
		public void onDataReceived(ByteBuffer data);
		
		/**
		 * Indicates to the front-end that a pairing has occurred.
		 */
		public void onPaired();

		/**
		 * Indicates to the front-end that a player has been unpaired.
		 */
		public void onUnpaired();
	}
	
	/*************************************************
	 * Sending thread
	 *************************************************/
	private final class ClientSendTask implements Runnable {
		// For outputting information to the server
		private OutputStream clientOutput;
		// Controls the execution of the thread.
		private boolean running = false;
		// Used for timed sending of "i'm still here" packets.
		private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		private ScheduledFuture<?> stillAliveMessageHandler;
		/**
		 * Its backing array is what gets queued, so it is filled once and never changed.
		 */
		private ByteBuffer stillAliveMessageBuffer = ByteBuffer.allocate(4);
		
		/**
		 * This handles setting up the thread for work.
		 */
		public void start() {
			// The game id is queued here, while the first still-alive is not due for 10 s, so the
			// id is the first 4 bytes the server reads. Application packets queued before this
			// runs would reach the server ahead of it.
			running = true;
			// Get the output stream to the server
			try {
				if (clientSocket.isConnected()) {
					clientOutput = clientSocket.getOutputStream();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Define a ScheduledFuture to use for sending "I'm alive" messages (-3) every 10 seconds
			stillAliveMessageBuffer.putInt(STILL_ALIVE_MESSAGE);
			// Runs on the scheduler thread, which put() can block while the queue is full.
			Runnable stillAliveMessage = new Runnable() {
				public void run() { ClientSendTask.this.sendPacket(stillAliveMessageBuffer); }
			};
			// While paired, the server sends no still-alive messages of its own. It forwards these
			// to the partner instead, which keeps the partner's 15 s read timeout from firing.
			stillAliveMessageHandler = scheduler.scheduleAtFixedRate(stillAliveMessage, 10, 10, TimeUnit.SECONDS);
			// Send the game id to the server to determine who they can pair with.
			sendPacket(ByteBuffer.allocate(4).putInt(gameId));
		}

		/**
		 * This handles cleaning up the thread.
		 */
		public void stop() {
			running = false;
			// cancel(true) interrupts a still-alive send that is blocked in put().
			stillAliveMessageHandler.cancel(true);
			scheduler.shutdown();
			if (clientOutput != null) {
				try {
					clientOutput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
			// Let go of any thread still waiting to queue a packet.
			itemsToSend.clear();
		}

		/**
		 * This queues packets to be sent out.
		 * 
		 * @param data
		 */
		public void sendPacket(ByteBuffer data) {
			// The whole backing array is sent, ignoring position and limit. Callers must allocate
			// exactly the packet length with the length prefix written. Direct or read-only
			// buffers throw here.
			byte[] b = data.array();
			// Wait for room in the queue rather than lose the packet.
			try {
				// Blocks while 50 packets are waiting. If interrupted, this packet is dropped.
				itemsToSend.put(b);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			start();
			// Run until canceled.
			try {
				while (running) {
					// stop() interrupts this wait, and the interrupt lands in the catch below.
					byte[] nextItem = itemsToSend.take();
					// If the client is not connected while we are running, the connection has been lost, so
					// exit this loop.
					if (clientSocket.isConnected()) {
						// isConnected() stays true after close, so a closed socket shows up as
						// this write throwing, not as the else branch.
						clientOutput.write(nextItem);		
					} else {
						running = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				running = false;
			}

			stop();
		}
		
	}
	
	/*************************************************
	 * Receiving thread
	 *************************************************/
	private final class ClientReceiveTask implements Runnable {
		// For inputting information from the server
		private InputStream clientInput;
		// Buffer used for receiving data.
		private ByteBuffer bbInput = ByteBuffer.allocate(8192);
		// Controls the execution of the task
		private boolean running = false;
		
		/**
		 * This handles setting up the thread for work.
		 */
		public void start() {
			running = true;
			// Get the input stream from the server
			try {
				if (clientSocket.isConnected()) {
					clientInput = clientSocket.getInputStream();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * This handles cleaning up the thread.
		 */
		public void stop() {
			running = false;		
			if (clientInput != null) {
				try {
					clientInput.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * This decodes packets stored in the byte buffer of size
		 * at least 4 bytes and passes them to the application.
		 * Sizes -1, -2 and -3 are the paired, unpaired and still alive messages.
		 */
		public void decode() {
			// Entered in read mode. Each pass reads a 4-byte header. A positive value is the
			// length of the payload that follows. 0, the still-alive code and the two pair codes
			// carry no payload.
			while (bbInput.remaining() >= 4) {
				// Saved so an incomplete packet can be rewound to its header and decoded again
				// after more bytes arrive.
				int start = bbInput.position();
				int size = bbInput.getInt();
				if (size == 0) {
					;
				} else if (size == PAIRED_MESSAGE) {
					onAddPair();
					clientConnectionHandler.onPaired();
				} else if (size == UNPAIRED_MESSAGE) {
					onRemovePair();
					clientConnectionHandler.onUnpaired();
				} else if (size == STILL_ALIVE_MESSAGE) {
					;
				} else if (size > bbInput.remaining()) {
					// Example: header 12 with only 7 bytes after it. Rewind the 4 header bytes and
					// wait for the rest.
					bbInput.position(start);
					break;
				} else {
					byte[] b = new byte[size];
					// The copy passed to the callback keeps the header: an 8-byte payload gives a
					// 12-byte buffer, left positioned at its end.
					ByteBuffer c = ByteBuffer.allocate(size + 4);
					c.putInt(size);
					bbInput.get(b, 0, size);
					c.put(b);
					System.out.println("Full packet received. Calling data handler.");
					clientConnectionHandler.onDataReceived(c);
				}
			}
			// Moves undecoded bytes to the front and returns to write mode, which the next put in
			// run() expects.
			bbInput.compact();
		}
		
		/**
		 * This is where the receiving occurs.
		 */
		@Override
		public void run() {
			start();
			// Receiving data happens in here.
			byte[] buffer = new byte[4096];
			// Keep running until the thread is canceled.
			while (running) {
				try {
					// If the client is not connected, it means the connection to the server was lost.
					if (!clientSocket.isConnected()) {
						// Stop ingoing and outgoing communication.
						running = false;
					} else {
						// Handle incoming data and use callback to tell the front end the data has been received
						int bytesRead = clientInput.read(buffer);
						System.out.println("Bytes received: " + bytesRead);
						// If there was no data, ignore what we got and check again
						if (bytesRead == 0) {
							;
						// If the number of bytes is negative, then the connection has been severed, so stop running.
						} else if (bytesRead < 0) {
							// End of stream means the server closed the connection.
							clientConnectionHandler.onConnectionLost();
							break;
						// Theres data to process
						} else {
							// Add the read bytes to the buffer, making it bigger if they do not fit.
							if (bytesRead > bbInput.remaining()) {
								// One doubling always fits. A read is at most 4096 bytes and the
								// buffer is at least 8192, so the new free space is at least the
								// old capacity. flip() exposes the buffered bytes for copying.
								bbInput = ByteBuffer.allocate(bbInput.capacity() * 2).put(bbInput.flip());
							}
							bbInput.put(buffer, 0, bytesRead);
							
							// If there are at least 4 bytes, start decoding packets.
							if (bbInput.position() >= 4) {
								// Now that we put data into the buffer, get ready to read out of it.
								bbInput.flip();
								// Reached only with a full header buffered. With fewer than 4
								// bytes the buffer stays in write mode, and the next read appends
								// to it.
								decode();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Stop ingoing and outgoing communication.
					running = false;
					// This includes the 15 s read timeout, so a silent server counts as a lost
					// connection.
					clientConnectionHandler.onConnectionLost();
				}
			}
			
			stop();
		}

	}

	
}
