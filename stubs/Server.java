// Stand-in for the relay server the app talks to, for runs and tries on this machine: in memory,
// one thread per connection, listening on loopback only.
// Run: java stubs/Server.java PORT NEWEST_VERSION
// The protocol is in the README.
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Server {

	static final Map<String, byte[]> files = new HashMap<>();
	static final Map<String, List<String>> queued = new HashMap<>();
	static final Map<String, OutputStream> listeners = new HashMap<>();
	static String newest;

	public static void main(String[] args) throws IOException {
		newest = args[1];
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String line = readLine(in);
			String[] words = line.split(" ", 4);
			if (words[0].equals("HELLO")) {
				synchronized (Server.class) {
					listeners.put(words[1], out);
					for (String name : queued.getOrDefault(words[1], new ArrayList<>()))
						write(out, name);
					queued.remove(words[1]);
				}
				while (in.read() >= 0)
					;
				synchronized (Server.class) {
					listeners.remove(words[1], out);
				}
			} else if (words[0].equals("PUT")) {
				byte[] data = in.readNBytes(Integer.parseInt(words[1]));
				if (data.length < Integer.parseInt(words[1]))
					throw new EOFException();
				synchronized (Server.class) {
					files.put(words[3], data);
				}
				write(out, "OK");
				for (String to : words[2].split(","))
					deliver(to, words[3]);
			} else if (words[0].equals("GET")) {
				byte[] data;
				synchronized (Server.class) {
					data = files.get(line.substring(4));
				}
				write(out, data == null ? "-1" : String.valueOf(data.length));
				if (data != null)
					out.write(data);
			} else if (words[0].equals("VERSION")) {
				write(out, newest);
			}
		} catch (IOException | RuntimeException e) {
			System.err.println(e);
		}
	}

	static synchronized void deliver(String to, String name) {
		OutputStream out = listeners.get(to);
		try {
			if (out != null) {
				write(out, name);
				return;
			}
		} catch (IOException e) {
			listeners.remove(to);
		}
		queued.computeIfAbsent(to, k -> new ArrayList<>()).add(name);
	}

	static void write(OutputStream out, String line) throws IOException {
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new EOFException();
			line.write(c);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

}
