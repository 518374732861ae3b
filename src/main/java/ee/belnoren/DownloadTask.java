package ee.belnoren;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
public class DownloadTask extends AsyncTask<Void, Void, Void> {

	final ShowMee2 service;
	Bundle bundle;
	final ArrayList<String> saved = new ArrayList<String>();

	public DownloadTask(ShowMee2 service) {
		this.service = service;
		ShowMee2.downloadNotifier = new NetworkWatcher(service, "ee.belnoren.dp");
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
				download(b.getString("filename"));
				done = b;
			} catch (IOException e) {
				// Tried again once signaled.
				synchronized (this) {
					try {
						while (!ShowMee2.downloadSignaled)
							wait();
					} catch (InterruptedException e1) {
						break;
					}
					ShowMee2.downloadSignaled = false;
				}
			}
		}
		return null;
	}

	void download(String name) throws IOException {
		try (Socket socket = AppHD.connect(service, "GET " + name)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String length = in.readLine();
			if (length == null)
				throw new IOException("no answer");
			// -1: the relay has no such file.
			if (Long.parseLong(length) < 0)
				return;
			File file = new File(service.getExternalFilesDir(null), name);
			try (OutputStream out = new FileOutputStream(file)) {
				ShowMee2.downloadNotifier.copy(in, out, Long.parseLong(length));
			}
			saved.add(file.getPath());
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		onCancelled();
		if (!saved.isEmpty())
			service.startActivity(new Intent(service, AutoPlay.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("files", TextUtils.join(",", saved)));
	}

	@Override
	protected void onCancelled() {
		((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(253);
		service.stopSelf(bundle.getInt("id"));
	}

}
