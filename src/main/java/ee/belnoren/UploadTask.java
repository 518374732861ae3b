package ee.belnoren;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Sends the file of its newest bundle to the relay, for the addresses in its title.
 */
public class UploadTask extends AsyncTask<Void, Void, Void> {

	final ShowMee2 service;
	Bundle bundle;

	public UploadTask(ShowMee2 service) {
		this.service = service;
		ShowMee2.uploadNotifier = new NetworkWatcher(service, "ee.belnoren.up");
	}

	public synchronized void setBundle(Bundle b) {
		bundle = b;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Bundle done = null;
		while (!isCancelled()) {
			Bundle b;
			synchronized (this) {
				b = bundle;
			}
			if (b == done)
				break;
			try {
				upload(b);
				done = b;
			} catch (IOException e) {
				// Tried again once signaled.
				synchronized (this) {
					try {
						while (!ShowMee2.uploadSignaled)
							wait();
					} catch (InterruptedException e1) {
						break;
					}
					ShowMee2.uploadSignaled = false;
				}
			}
		}
		return null;
	}

	void upload(Bundle b) throws IOException {
		File file = new File(b.getString("filename"));
		long length = file.length();
		try (InputStream in = new FileInputStream(file);
				Socket socket = AppHD.connect(service, "PUT " + length + " " + b.getString("title") + " " + file.getName())) {
			ShowMee2.uploadNotifier.copy(in, socket.getOutputStream(), length);
			if (!"OK".equals(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine()))
				throw new IOException("not stored");
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		onCancelled();
	}

	@Override
	protected void onCancelled() {
		((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(243);
		service.stopSelf(bundle.getInt("id"));
	}

}
