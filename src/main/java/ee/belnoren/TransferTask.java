package ee.belnoren;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;

/**
 * What UploadTask and DownloadTask share: the newest bundle is transferred, after a failure the
 * task waits until signaled, and at the end its notification goes and the service stops.
 */
public abstract class TransferTask extends AsyncTask<Void, Void, Void> {

	final ShowMee2 service;
	final int notificationId;
	Bundle bundle;

	TransferTask(ShowMee2 service, int notificationId) {
		this.service = service;
		this.notificationId = notificationId;
	}

	public synchronized void setBundle(Bundle b) {
		bundle = b;
	}

	abstract void transfer(Bundle b) throws IOException;

	/**
	 * Whether ShowMee2 signaled this task since it last asked; clears the signal.
	 */
	abstract boolean signaled();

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
				transfer(b);
				done = b;
			} catch (IOException e) {
				// Tried again once signaled.
				synchronized (this) {
					try {
						while (!signaled())
							wait();
					} catch (InterruptedException e1) {
						break;
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		onCancelled();
	}

	@Override
	protected void onCancelled() {
		((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
		service.stopSelf(bundle.getInt("id"));
	}

}
