package ee.belnoren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The tests' relay on loopback: hands each connection, with its first line, to the test. Setting
 * it up makes AppHD ready and points its "server" setting here.
 */
class Relay implements Closeable {

	final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
	Socket socket;
	DataInputStream in;
	String line;

	Relay(Context context) throws IOException {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("address", "me@x.y")
				.putString("server", "127.0.0.1:" + server.getLocalPort()).commit();
		new Thread(() -> {
			try {
				while (true)
					accepted.add(server.accept());
			} catch (IOException e) {
			}
		}).start();
	}

	/**
	 * Waits for the next connection whose first line starts with the prefix; others are closed.
	 */
	@SuppressWarnings("deprecation")
	Relay take(String prefix) throws Exception {
		do {
			socket = accepted.poll(10, TimeUnit.SECONDS);
			in = new DataInputStream(socket.getInputStream());
			line = in.readLine();
			if (!line.startsWith(prefix))
				socket.close();
		} while (!line.startsWith(prefix));
		return this;
	}

	void write(String text) throws IOException {
		socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	/**
	 * Runs the main looper until the condition holds.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

}
