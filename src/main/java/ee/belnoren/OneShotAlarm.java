/*
 * Alarm target for ShowMee.scheduleAlarm: when it fires, it starts the ShowMee service again.
 */
package ee.belnoren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OneShotAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, ShowMee.class));
	}

}
