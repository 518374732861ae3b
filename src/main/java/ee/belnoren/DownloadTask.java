/*
 * The download side of TransferTask. transfer sends a GET line with the bundle's filename and
 * reads a decimal length line. It then copies that many bytes into the app's external files
 * directory through the download NetworkWatcher. Each saved path is collected, and when the
 * background loop ends onPostExecute passes all of them to AutoPlay in one comma-joined extra.
 */
package ee.belnoren;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Fetches the file of its newest bundle from the relay, then plays what it saved.
 */
public class DownloadTask extends TransferTask {

	final ArrayList<String> saved = new ArrayList<String>();

	public DownloadTask(ShowMee2 service) {
		super(service, 253);
		// Kept in a static field so that code outside the task can stop a running copy; each new
		// task replaces the previous watcher.
		ShowMee2.downloadNotifier = new NetworkWatcher(service, "ee.belnoren.dp");
	}

	@Override
	boolean signaled() {
		boolean signaled = ShowMee2.downloadSignaled;
		// Reading the flag clears it, so one signal wakes one retry.
		ShowMee2.downloadSignaled = false;
		return signaled;
	}

	@Override
	void transfer(Bundle b) throws IOException {
		String name = b.getString("filename");
		try (Socket socket = AppHD.connect(service, "GET " + name)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// DataInputStream reads the line one byte at a time, so the file bytes after it stay
			// in the stream for copy. A connection that closes before the line gives null, and
			// that counts as a failed try.
			String answer = in.readLine();
			if (answer == null)
				throw new IOException("no answer");
			long length = Long.parseLong(answer);
			// -1: the relay has no such file.
			if (length < 0)
				return;
			File file = new File(service.getExternalFilesDir(null), name);
			try (OutputStream out = new FileOutputStream(file)) {
				// For the reply "3\nabc" this writes a 3-byte file. If the stream ends early, copy
				// throws EOFException, and the partial file is not added to saved.
				ShowMee2.downloadNotifier.copy(in, out, length);
			}
			saved.add(file.getPath());
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (!saved.isEmpty())
			service.startActivity(new Intent(service, AutoPlay.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("files", TextUtils.join(",", saved)));
	}

}
