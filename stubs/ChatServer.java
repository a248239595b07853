/*
 * Stand-in for the chat server that ClientWindow connects to, not part of the client. Start it
 * as root (port 101 is below 1024) with: java stubs/ChatServer.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ChatServer {

	// Connected clients by the name each one holds.
	static Map<String, PrintWriter> clients = new HashMap<String, PrintWriter>();

	public static void main(String args[]) throws IOException {
		ServerSocket server = new ServerSocket(101);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> Serve(socket)).start();
		}
	}

	static void Serve(Socket socket) {
		String name = null;
		try (socket) {
			// The client writes each char as one byte, so its lines are read as Latin-1.
			BufferedReader in = new BufferedReader(
					new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			// Each name gets one answer line: "E1" while another client holds it, else "OK".
			while (name == null) {
				String line = in.readLine();
				if (line == null)
					return;
				synchronized (clients) {
					if (clients.containsKey(line))
						out.println("E1");
					else {
						clients.put(line, out);
						name = line;
						out.println("OK");
					}
				}
			}
			System.out.println(name + " joined");
			Random random = new Random();
			String color = random.nextInt(200) + "," + random.nextInt(200) + "," + random.nextInt(200);
			for (String line; (line = in.readLine()) != null;)
				synchronized (clients) {
					for (PrintWriter client : clients.values())
						client.println(name + ": " + line + "\n" + color);
				}
		} catch (IOException e) {
		} finally {
			if (name != null) {
				synchronized (clients) {
					clients.remove(name);
				}
				System.out.println(name + " left");
			}
		}
	}
}
