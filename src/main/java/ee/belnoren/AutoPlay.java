/*
 * Keeps the screen on and bright, splits the comma-separated "files" extra into a list, broadcasts
 * a TV-out switch action, then posts message 0 to AutoPlayHandler after a delay.
 */
package ee.belnoren;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import java.util.ArrayList;

public class AutoPlay extends Activity {

	PowerManager.WakeLock wakeLock;
	/**
	 * Filled in onCreate in extra order, e.g. "a.mp4,b.mp4" gives two entries.
	 */
	ArrayList<String> files = new ArrayList<String>();
	Handler handler = new AutoPlayHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ShowMee");
		
		wakeLock.acquire();
		
		String filenames = getIntent().getStringExtra("files");
		
		for (String filename : filenames.split(",")) {
			files.add(filename);
			
			
		}
		
		sendBroadcast(new Intent("archos.intent.action.TVOUT_SWITCH_TV"));
		
		// The delay is 10 seconds when the device brand matches the checked string, ignoring case,
		// and 2 seconds otherwise.
		handler.sendEmptyMessageDelayed(0,
				Build.BRAND.equalsIgnoreCase("archos")
					? 10000 : 2000);
		
	}

}
