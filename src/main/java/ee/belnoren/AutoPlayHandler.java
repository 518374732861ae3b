package ee.belnoren;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * Message N plays file N of AutoPlay; after the last file the wake lock is released.
 */
public class AutoPlayHandler extends Handler {

	/**
	 * Milliseconds each file plays before the next one.
	 */
	static final int INTERVAL = 30000;

	final AutoPlay autoPlay;

	public AutoPlayHandler(AutoPlay autoPlay) {
		super(Looper.getMainLooper());
		this.autoPlay = autoPlay;
	}

	@Override
	public void handleMessage(Message msg) {
		int n = msg.what;
		// Nothing starts during a call.
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(Receiver.callState)
				|| TelephonyManager.EXTRA_STATE_OFFHOOK.equals(Receiver.callState)) {
			sendEmptyMessageDelayed(n, 2000);
			return;
		}
		if (n >= autoPlay.files.size()) {
			autoPlay.wakeLock.release();
			autoPlay.finish();
			return;
		}
		Intent intent = new Intent(autoPlay, Play.class).setData(Uri.fromFile(new File(autoPlay.files.get(n))));
		if (n == autoPlay.files.size() - 1)
			intent.putExtra("repeat", true);
		autoPlay.startActivity(intent);
		sendEmptyMessageDelayed(n + 1, INTERVAL);
	}

}
