/*
 * Reacts to system broadcasts once AppHD is ready: boot, external-app and package-replaced events
 * start ShowMee; a connectivity change stops its worker, wakes waiting transfer tasks and runs
 * NetworkWatcher.check; phone-state changes record the call state and screen-off cancels
 * transfers.
 */
package ee.belnoren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public class Receiver extends BroadcastReceiver {

	/**
	 * Static, so the last EXTRA_STATE value outlives this receiver instance.
	 */
	static String callState;
	Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (!AppHD.isReady(context))
			return;
			
		this.context = context;

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)
				|| action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE)
				|| action.equals(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE)
				|| action.equals(Intent.ACTION_PACKAGE_REPLACED))
			context.startService(new Intent(context, ShowMee.class));
						
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ShowMee.stopWorker();
			ShowMee2.notifyTasks();
			NetworkWatcher.check(context);
		}
		
		// A second chain, checked whatever the chain above matched.
		if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		}
		else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			ShowMee2.cancelTransfers();
		}
	}

}
