/*
 * Long-running service that registers a Receiver for system broadcasts and runs one static
 * ShowMeeThread worker, whose socket stopWorker can close. Alarms drive it: each start arms
 * OneShotAlarm to start the service again in ten minutes, and retry alarms through OneShotAlarm3
 * stop the worker. onDestroy cancels both alarms and stops the worker.
 */
package ee.belnoren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.Socket;

public class ShowMee extends Service {
	
	Context context;
	
	Receiver receiver;
	static Thread worker;
	boolean running;
	/**
	 * Static so stopWorker, called from receivers with no service instance, can reach it.
	 */
	static Socket socket;
	int retryCount;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
			scheduleAlarm(0, OneShotAlarm.class);
			scheduleRetry(0);
		}
		if (worker != null) {
			running = false;
			stopWorker();
		}
	}

	public synchronized static void stopWorker() {
		if(worker != null) {
			// Shutting down and closing the socket makes blocked reads or writes on it fail, which
			// an interrupt alone does not; each step swallows its own IOException so the remaining
			// steps still run.
			if(socket != null) {
				try {
					socket.shutdownInput();
				} catch(IOException e) {}
				try {
					socket.shutdownOutput();
				} catch(IOException e) {}
				try {
					socket.close();
				} catch(IOException e) {}
			}
			if(worker != null)
				worker.interrupt();
		}
	}
	
	void scheduleRetry(int minutes) {
		scheduleAlarm(minutes*60, OneShotAlarm3.class);
	}
	
	void waitAndReschedule() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {}
		try {
			// after ten quick retries fall back to the long delay, then start over
			if (retryCount >= 600)
				retryCount = 0;
			// Successive calls give 1 through 9, the tenth jumps to 600, and the call after that
			// resets to 0 and starts again at 1.
			retryCount++;
			if (retryCount >= 10)
				retryCount = 600;
			// The alarm fires after retryCount seconds, half the sleep below: e.g. a 3 s alarm
			// with a 6 s sleep, or 600 s with 1200 s after the jump.
			scheduleAlarm(retryCount, OneShotAlarm3.class);
			Thread.sleep(retryCount * 2 * 1000);
		} catch (InterruptedException e1) {
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		if (receiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
			intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(receiver = new Receiver(), intentFilter);
		}

		if (worker == null) {
			running = true;
			(worker = new ShowMeeThread(this)).start();
		}
		
		// scheduleAlarm reads context, so it depends on this assignment.
		context = this;
		UpdateChecker.check(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * period is in seconds; cancelling first keeps at most one pending alarm per receiver class,
	 * and a period of 0 only cancels.
	 */
	void scheduleAlarm(int period, Class<?> cls) {
		Intent in = new Intent(context, cls);
		PendingIntent pin = PendingIntent.getBroadcast(context, 0, in, 0);
		AlarmManager aMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		aMgr.cancel(pin);
		if(period > 0)
			aMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period*1000, pin);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		scheduleAlarm(600, OneShotAlarm.class);
	}

}
