/*
 * Connects a test client to a local server on port 51515 under game id 2, waits until the server
 * pairs it, then sends two length-prefixed packets and prints what the peer sends back. Callbacks
 * from the client's network threads set the flags that the main thread polls.
 */
import com.intel.sdi.Client.Client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Scanner;

public class CollabTestClient implements Client.ClientConnectionHandler {
	
	/**
	 * Volatile because the receive thread's callbacks write these flags while the main thread
	 * polls them.
	 */
	private volatile boolean paired = false;
	private volatile boolean connected = false;

	public static void main(String[] args) {
				
		Scanner in = new Scanner(System.in);
		
		CollabTestClient c = new CollabTestClient();
		
		System.out.println("Client running.");
		
		try {
			Client client = new Client(InetAddress.getLocalHost(), 51515, c, 2);
			client.start();
			// connected is already true here, since connectToServer calls onConnectionEstablished
			// before start returns.
			while (!c.paired && c.connected) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The connection was lost before a pair was found.
			if (!c.paired) {
				client.disconnect();
				return;
			}
			
			System.out.println("Client paired.");
			
			ByteBuffer bb = ByteBuffer.allocate(12);
			// Each packet starts with the byte count that follows: a 4-byte id plus a 4-byte float
			// gives 8.
			bb.putInt(8);
			bb.putInt(0).putFloat(1.0f);
			in.nextLine();
			client.sendPacket(bb);
			
			System.out.println("Data sent.");

			ByteBuffer bb2 = ByteBuffer.allocate(16);
			// A 4-byte id plus an 8-byte long gives 12.
			bb2.putInt(12);
			bb2.putInt(1).putLong(123456);
			client.sendPacket(bb2);
			
			System.out.println("Data sent.");
			
			in.nextLine();
			
			client.disconnect();
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionEstablished() {
		connected = true;
		System.out.println("Connection to server established.");
	}

	@Override
	public void onConnectionLost() {
		connected = false;
		System.out.println("Connection to server lost.");
	}

	@Override
	public void onDataReceived(ByteBuffer data) {
		System.out.println("Data received.");
		// The buffer arrives with its position after the written bytes, so it is flipped before
		// reading the size prefix and id.
		data.flip();
		System.out.println("Total bytes: " + data.remaining());
		int size = data.getInt();
		int identifier = data.getInt();
		System.out.println("Size: " + size + " Id: " + identifier);
		if (identifier == 0) {
			float handshake = data.getFloat();
			System.out.println("Handshake: " + handshake);
		} else {
			long seed = data.getLong();
			System.out.println("Seed: " + seed);
		}
	}

	@Override
	public void onPaired() {
		paired = true;
	}

	@Override
	public void onUnpaired() {
		paired = false;
		System.out.println("Client unpaired.");
	}
}
