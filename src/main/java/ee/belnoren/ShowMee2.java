/*
 * Runs at most one upload and one download AsyncTask at a time, kept in static fields so Receiver
 * can wake them with notifyTasks or stop their watchers with cancelTransfers. Each start command
 * carries a Bundle whose "type" picks startUpload or startDownload; the bundle gets the start id
 * as "id" and goes to the running task or a new one. It builds the ongoing notification that
 * ProgressReceiver posts as percentages arrive, and re-arms OneShotAlarm2 every ten minutes.
 */
package ee.belnoren;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import org.sipdroid.sipua.R;

public class ShowMee2 extends Service {

	Context context;
	Notification uploadNotification = null;
	Notification downloadNotification = null;

	private ProgressReceiver progressReceiver = null;

	static NetworkWatcher uploadNotifier, downloadNotifier;

	private final IBinder binder = new ServiceBinder(this);

	static UploadTask uploadTask = null;
	static DownloadTask downloadTask = null;
	/**
	 * Each is set under its task's monitor together with notify, so a task can see the signal even
	 * if it was not waiting at that moment.
	 */
	static boolean uploadSignaled, downloadSignaled;

	@Override
	public void onCreate() {
		super.onCreate();
		if (progressReceiver == null) {
			progressReceiver = new ProgressReceiver(this);

			IntentFilter intentFilter = new IntentFilter(
					"ee.belnoren.dp");
			intentFilter.addAction("ee.belnoren.up");

			registerReceiver(progressReceiver, intentFilter);
		}
		context = this;
	}

	void scheduleAlarm(int period, Class<?> cls) {
		Intent in = new Intent(context, cls);
		PendingIntent pin = PendingIntent.getBroadcast(context, 0, in, 0);
		AlarmManager aMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		aMgr.cancel(pin);
		if(period > 0)
			aMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period*1000, pin);
	}

	public static void notifyTasks() {
		if (downloadTask != null) {
			synchronized (downloadTask) {
				downloadSignaled = true;
				downloadTask.notify();
			}
		}
		if (uploadTask != null) {
			synchronized (uploadTask) {
				uploadSignaled = true;
				uploadTask.notify();
			}
		}
	}

	public static void cancelTransfers() {
		if (downloadNotifier != null)
			downloadNotifier.stop();
		if (uploadNotifier != null)
			uploadNotifier.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(253);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(243);

		if (progressReceiver != null) {
			unregisterReceiver(progressReceiver);
			// A period of 0 only cancels the pending restart alarm.
			scheduleAlarm(0, OneShotAlarm2.class);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one with no extras, such as the one OneShotAlarm2 sends, starts no
		// transfer and only re-arms the alarm.
		if (intent != null) {
			Bundle b = intent.getExtras();
			if(b != null) {
				b.putInt("id", startId);
				if (b.getString("type").equals("download"))
					startDownload(b);
				else if (b.getString("type").equals("upload"))
					startUpload(b);
			}
		}
		scheduleAlarm(600, OneShotAlarm2.class);
		// If the process is killed, the system restarts the service and redelivers the last
		// intent, so its transfer is requested again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void startDownload(Bundle b) {
		// An unfinished task takes the new bundle; a finished one is replaced, because an
		// AsyncTask instance can execute only once.
		if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED)
			downloadTask.setBundle(b);
		else {
			downloadTask = new DownloadTask(this);
			downloadTask.setBundle(b);
			downloadTask.execute();
		}

		// Built on each start, so the title and retry bundle are the newest. ProgressReceiver
		// posts it only when progress arrives.
		String text = getString(R.string.downloadingpicture);
		downloadNotification = new Notification(
				android.R.drawable.stat_sys_download, text,
				System.currentTimeMillis());
		
		    // Retry2 rather than Retry: PendingIntent matching ignores extras, so with request
		    // code 0 a shared class would make this and the upload intent one PendingIntent.
		    Intent intent = new Intent(context, Retry2.class).putExtra("info", b);
		downloadNotification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.progress_notification_layout);
		contentView.setImageViewResource(R.id.imgIcon, android.R.drawable.stat_sys_download);
		contentView.setTextViewText(R.id.txtNotificationTitle, getResources().getString(R.string.downloading) + 
										" " + b.getString("title"));
		downloadNotification.contentView = contentView;
		downloadNotification.flags = Notification.FLAG_ONGOING_EVENT;
	}

	public void startUpload(Bundle b) {
		if (uploadTask != null && uploadTask.getStatus() != AsyncTask.Status.FINISHED)
			uploadTask.setBundle(b);
		else {
			uploadTask = new UploadTask(this);
			uploadTask.setBundle(b);
			uploadTask.execute();
		}

		String text = getString(R.string.uploadingpicture);
		uploadNotification = new Notification(
				android.R.drawable.stat_sys_upload, text,
				System.currentTimeMillis());
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
		// dialog gets this newest bundle.
		Intent intent = new Intent(context, Retry.class).putExtra("info", b);
		uploadNotification.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.progress_notification_layout);
		contentView.setImageViewResource(R.id.imgIcon, android.R.drawable.stat_sys_upload);
		contentView.setTextViewText(R.id.txtNotificationTitle, getResources().getString(R.string.uploading) + 
                								" " + b.getString("title"));
		uploadNotification.contentView = contentView;
		uploadNotification.flags = Notification.FLAG_ONGOING_EVENT;
	}

}
