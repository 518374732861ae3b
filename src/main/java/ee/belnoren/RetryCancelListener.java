/*
 * Finishes the Retry activity when its dialog is cancelled, without restarting or cancelling any
 * transfer.
 */
package ee.belnoren;

import android.content.DialogInterface;

public class RetryCancelListener implements DialogInterface.OnCancelListener {

	final Retry retry;

	public RetryCancelListener(Retry retry) {
		this.retry = retry;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		retry.finish();
	}

}
