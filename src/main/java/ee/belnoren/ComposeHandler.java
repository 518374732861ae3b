/*
 * Runs on the main looper after ComposeWorker fills compose.pending. A null pending hides the view
 * looked up by android.R.attr.theme and shows the error text; otherwise it opens a content picker
 * for any type.
 */
package ee.belnoren;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import org.sipdroid.sipua.R;

/**
 * Without recipients, shows the error; else opens the file picker once.
 */
public class ComposeHandler extends Handler {

	final Compose compose;

	public ComposeHandler(Compose compose) {
		super(Looper.getMainLooper());
		this.compose = compose;
	}

	@Override
	public void handleMessage(Message msg) {
		if (compose.pending == null) {
			compose.findViewById(android.R.attr.theme).setVisibility(View.INVISIBLE);
			compose.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
		} else if (!compose.handled) {
			// Set before the picker starts, so a later message finds handled true and opens no
			// second picker; the result comes back with request code 0.
			compose.handled = true;
			compose.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), 0);
		}
	}

}
