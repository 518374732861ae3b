/*
 * Copies a fixed number of bytes between two streams for one transfer and broadcasts the action
 * with a percent extra whenever the whole percentage changes. The streams are stored in fields
 * under the object lock, so stop, called from another thread, can close them and make a blocked
 * read or write throw. check is the connectivity hook: when there is no connected active network,
 * it cancels ShowMee2's transfers.
 */
package ee.belnoren;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a transfer's bytes, broadcasting its percentage, and breaks it off on demand.
 */
public class NetworkWatcher {

	final Context context;
	final String action;
	InputStream in;
	OutputStream out;

	public NetworkWatcher(Context context, String action) {
		this.context = context;
		this.action = action;
	}

	public void copy(InputStream in, OutputStream out, long length) throws IOException {
		synchronized (this) {
			this.in = in;
			this.out = out;
		}
		byte[] buffer = new byte[8192];
		int percent = -1;
		for (long done = 0; done < length; ) {
			// Reads at most the remaining count, so any bytes after the length on the same socket
			// are left unread.
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
			if (n < 0)
				throw new EOFException();
			out.write(buffer, 0, n);
			done += n;
			// The percentage is an integer. With length 10 and 1-byte reads it rises by 10 per
			// read, giving ten broadcasts. With length 0 the loop never runs, so nothing is
			// broadcast and nothing is divided by zero.
			if (done * 100 / length != percent) {
				percent = (int) (done * 100 / length);
				context.sendBroadcast(new Intent(action).putExtra("percent", percent));
			}
		}
		out.flush();
	}

	/**
	 * Closes the streams of the running copy, so it fails.
	 */
	public synchronized void stop() {
		// Each stream is closed in its own try, so a failure closing one still lets the other
		// close.
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {}
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {}
	}

	public static void check(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			ShowMee2.cancelTransfers();
	}

}
