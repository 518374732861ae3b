package ee.belnoren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.sipdroid.sipua.R;

/**
 * Asks the relay for the newest version and offers the store page when it is above this one.
 */
public class UpdateChecker {

	static final int NOTIFICATION_ID = 263;

	public static void check(final Context context) {
		// The blocking socket work runs on its own thread, so check returns at once and can be
		// called from the main thread.
		new Thread() {
			@Override
			public void run() {
				try (Socket socket = AppHD.connect(context, "VERSION")) {
					String newest = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
					String name = context.getPackageName();
					// With installed versionCode 1, the reply "2" notifies and "1" does not. A
					// missing line gives null and is skipped; an empty line throws
					// NumberFormatException, which ends the check quietly.
					if (newest != null && Integer.parseInt(newest) > context.getPackageManager().getPackageInfo(name, 0).versionCode) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name));
						// Uses a fixed id, so a later offer replaces an earlier one instead of
						// adding another; auto-cancel removes it once it is tapped.
						Notification notification = new Notification.Builder(context)
								.setSmallIcon(R.drawable.showmee_icon)
								.setContentTitle(context.getString(R.string.update_available))
								.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
								.setAutoCancel(true).build();
						((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
					}
				} catch (IOException | PackageManager.NameNotFoundException | NumberFormatException e) {
				}
			}
		}.start();
	}

}
