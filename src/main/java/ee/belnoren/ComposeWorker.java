package ee.belnoren;

/**
 * Works out the recipients off the UI thread, then hands on to the handler.
 */
public class ComposeWorker implements Runnable {

	final Compose compose;

	public ComposeWorker(Compose compose) {
		this.compose = compose;
	}

	@Override
	public void run() {
		compose.pending = compose.getEmailAddresses();
		compose.handler.sendEmptyMessage(0);
	}

}
