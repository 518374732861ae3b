/*
 * Alarm target that ShowMee2 re-arms every ten minutes: firing starts ShowMee2 again, with no
 * extras.
 */
package ee.belnoren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OneShotAlarm2 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, ShowMee2.class));
	}

}
