/*
 * Stand-in for the licence server that Mir2 asks before the game starts. It is not the real
 * server: it listens on the port given (7070 if none), reads the one request line (phone number
 * and device key), prints it, and always answers with a refusal. Run: java stubs/LicenceServer.java 7070
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenceServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("licence stand-in listening on " + port);
			while (true) {
				try (Socket client = server.accept()) {
					String line = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					System.out.println("request: " + line);
					OutputStream out = client.getOutputStream();
					out.write("REFUSED".getBytes());
					out.flush();
				}
			}
		}
	}
}
