/*
 * Runs the pairing server on port 51515 in the main thread.
 */
import com.intel.sdi.Server.Server;

public class SpyGameServer {

	public static void main(String[] args) {
		Server spyGameServer = new Server(51515);
		spyGameServer.run();
	}

}
