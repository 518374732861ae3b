/*
 * Alarm target for ShowMee's retry timing: firing closes ShowMee's socket and interrupts its
 * worker thread.
 */
package ee.belnoren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OneShotAlarm3 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ShowMee.stopWorker();
	}

}
