/*
 * Shows a retry/abort dialog for a transfer, titled from the "info" bundle that ShowMee2 puts into
 * its notification's intent; a chosen item goes to RetryItemListener with that bundle, and
 * cancelling to RetryCancelListener.
 */
package ee.belnoren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import org.sipdroid.sipua.R;

public class Retry extends Activity {

	Context context = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle b = getIntent().getBundleExtra("info");
		
		super.onCreate(savedInstanceState);
		
		// Without an "info" bundle no dialog is shown.
		if(b != null) {
			String[] items = new String[] { getString(R.string.retry), getString(R.string.abort) };
		
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.showmee_icon)
				.setTitle(b.getString("title"))
				.setItems(items, new RetryItemListener(this, b))
				.setOnCancelListener(new RetryCancelListener(this)).show();
		}
	}
}
