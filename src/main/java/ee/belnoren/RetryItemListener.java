package ee.belnoren;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Item 0 starts the transfer of the bundle again, item 1 cancels its task.
 */
public class RetryItemListener implements DialogInterface.OnClickListener {

	final Retry retry;
	final Bundle bundle;

	public RetryItemListener(Retry retry, Bundle bundle) {
		this.retry = retry;
		this.bundle = bundle;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			// Restarting ShowMee2 with the same extras hands the bundle back to the service.
			// notifyTasks then wakes a task that is waiting after a failure.
			retry.startService(new Intent(retry, ShowMee2.class).putExtras(bundle));
			ShowMee2.notifyTasks();
		} else {
			// Any type other than "upload", including a missing one, selects the download task; a
			// null task means there is nothing to cancel.
			TransferTask task = "upload".equals(bundle.getString("type")) ? ShowMee2.uploadTask : ShowMee2.downloadTask;
			if (task != null)
				task.cancel(true);
		}
		retry.finish();
	}

}
