/*
 * Turns progress broadcasts into notification updates: "ee.belnoren.dp" refreshes ShowMee2's
 * download notification under id 253 and "ee.belnoren.up" the upload one under 243, the same ids
 * ShowMee2 cancels when destroyed.
 */
package ee.belnoren;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.sipdroid.sipua.R;

public class ProgressReceiver extends BroadcastReceiver {

		final ShowMee2 service;
		
		public ProgressReceiver(ShowMee2 service) {
			super();
			this.service = service;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Notification notification = null;
			int notificationId = -1;
			if (intent.getAction().equals("ee.belnoren.dp")) {
				notification = service.downloadNotification;
				notificationId = 253;
			}
			else if (intent.getAction().equals("ee.belnoren.up")) {
				notification = service.uploadNotification;
				notificationId = 243;
			}
			
			// Other actions leave notification null so nothing is posted, as does a notification
			// that startDownload or startUpload has not built yet.
			if (notification != null && notificationId > 0) {
				Bundle extras = intent.getExtras();
				if( extras != null && extras.containsKey("percent")) {
					// The bar runs 0 to 100, so a "percent" of 40 fills it to 40%.
					notification.contentView.setProgressBar(R.id.prgNotification, 100, extras.getInt("percent"), false);
					
					((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);
				}
			}
			
		}

}
