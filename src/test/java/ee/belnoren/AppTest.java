/*
 * Robolectric tests that drive the app's activities, services and receiver as the framework would.
 * A real ServerSocket on loopback plays the relay, and a background thread queues every connection
 * it accepts. take returns the next connection whose first line has an expected prefix, and write
 * answers on it. await pumps the main looper while background threads work, and tearDown resets
 * the static state of ShowMee, ShowMee2 and Receiver between tests.
 */
package ee.belnoren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;
import org.sipdroid.sipua.R;

/**
 * Each use of the app started as Android starts it, against a relay on loopback that hands each connection,
 * with its first line, to the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	/**
	 * Port 0 picks a free port. JUnit builds a new instance for each test, so every test gets its
	 * own relay.
	 */
	final ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	/**
	 * Filled by the accept thread and drained by take.
	 */
	final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
	/**
	 * The connection last returned by take, a reader over it, and the first line it sent.
	 */
	Socket socket;
	DataInputStream in;
	String line;
	/**
	 * Set only by tests that create ShowMee, so tearDown can destroy it.
	 */
	ServiceController<ShowMee> showMee;

	public AppTest() throws IOException {
		// accept blocks until a client connects; the loop ends only when relay.close in tearDown
		// makes accept throw.
		new Thread(() -> {
			try {
				while (true)
					accepted.add(relay.accept());
			} catch (IOException e) {
			}
		}).start();
	}

	@After
	public void tearDown() throws Exception {
		// Read before destroy, because the worker clears ShowMee.worker itself when its loop ends.
		// Joining for up to 10 s keeps a reconnecting worker from outliving the test.
		Thread worker = ShowMee.worker;
		if (showMee != null)
			showMee.destroy();
		if (worker != null)
			worker.join(10000);
		relay.close();
		// Static fields survive from one test to the next in the same JVM, so every one a test may
		// set is reset here.
		Receiver.callState = null;
		ShowMee2.uploadTask = null;
		ShowMee2.downloadTask = null;
		ShowMee2.uploadSignaled = ShowMee2.downloadSignaled = false;
	}

	/**
	 * commit writes synchronously, so the next read of the preferences already sees the address
	 * and server.
	 */
	void setup(int port) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("address", "me@x.y")
				.putString("server", "127.0.0.1:" + port).commit();
	}

	void setup() {
		setup(relay.getLocalPort());
	}

	/**
	 * Waits for the next connection whose first line starts with the prefix; others are closed.
	 */
	@SuppressWarnings("deprecation")
	void take(String prefix) throws Exception {
		do {
			// poll gives null after 10 s without a connection, and the next line then throws,
			// which fails the test.
			socket = accepted.poll(10, TimeUnit.SECONDS);
			in = new DataInputStream(socket.getInputStream());
			// DataInputStream.readLine reads byte by byte, so data after the first line, such as
			// an upload's body, stays readable through in.
			line = in.readLine();
			// A connection with another prefix, for example a worker's HELLO during an update
			// check, is closed, and the loop waits for the next one.
			if (!line.startsWith(prefix))
				socket.close();
		} while (socket.isClosed());
	}

	void write(String text) throws IOException {
		socket.getOutputStream().write(text.getBytes());
	}

	/**
	 * Runs the main looper until the condition holds.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 1000 rounds of 10 ms, about 10 s. idle runs queued main-looper work such
		// as handler messages and AsyncTask callbacks.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue(i < 1000);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void settingsComeFirstAndLeavingThemStartsTheService() {
		// Without a saved address, Compose finishes and opens the settings instead.
		Compose compose = Robolectric.buildActivity(Compose.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@b.c"))).setup().get();
		assertTrue(compose.isFinishing());
		assertEquals(AppHD.class.getName(), shadowOf(compose).getNextStartedActivity().getComponent().getClassName());
		// Pausing the settings without an address starts nothing; once setup has saved one, the
		// next pause starts ShowMee.
		ActivityController<AppHD> settings = Robolectric.buildActivity(AppHD.class).setup().pause();
		assertNull(shadowOf(app).getNextStartedService());
		setup();
		settings.resume().pause();
		assertEquals(ShowMee.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void helpLinksTheTerms() {
		TextView text = Robolectric.setupActivity(HelpActivity.class).findViewById(R.id.help_text);
		Spanned shown = (Spanned) text.getText();
		URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
		assertEquals(HelpActivity.getTosUrl(), links[0].getURL());
		assertEquals(HelpActivity.getPrivacyUrl(), links[1].getURL());
	}

	@Test
	public void sendingAFilePicksItAndStartsTheUpload() throws Exception {
		setup();
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "Name <a@b.c>", "d@e.f" });
		Compose compose = Robolectric.buildActivity(Compose.class, mail).setup().get();
		ShadowActivity shadow = shadowOf(compose);
		// ComposeWorker resolves the recipients on another thread, so the picker request appears
		// only after the handler message has been processed.
		await(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent picker = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:/sdcard/pic.jpg")));
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals("upload", upload.getStringExtra("type"));
		assertEquals("/sdcard/pic.jpg", upload.getStringExtra("filename"));
		// The display name is dropped and the addresses are joined with commas in their given
		// order.
		assertEquals("a@b.c,d@e.f", upload.getStringExtra("title"));

		// An empty recipient list takes the handler's error branch.
		Compose none = Robolectric.buildActivity(Compose.class, mail.putExtra(Intent.EXTRA_EMAIL, new String[0])).setup().get();
		await(() -> none.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, none.findViewById(android.R.attr.theme).getVisibility());
	}

	@Test
	public void addressesAreUnwrapped() {
		Compose compose = new Compose();
		// Nested angle brackets yield the innermost address and a mailto: prefix is removed; a
		// bracket that is never closed leaves the text as it is.
		assertEquals("a@b.c", compose.extractAddress("Name <Other <a@b.c>>"));
		assertEquals("a@b.c", compose.extractAddress("Name <mailto:a@b.c>"));
		assertEquals("a@b.c <", compose.extractAddress("a@b.c <"));
	}

	@Test
	public void playerButtonTogglesAndRepeatStartsAgain() {
		ActivityController<Play> controller = Robolectric.buildActivity(Play.class, new Intent().setData(Uri.parse("file:/a.mp4"))).setup();
		ShadowVideoView video = shadowOf(controller.get().videoView);
		View button = controller.get().findViewById(R.id.play);
		// The first click pauses the video that started on its own, and completion without the
		// repeat extra leaves it paused.
		button.performClick();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		controller.get().onCompletion(null);
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		button.performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// After a new intent carrying repeat, completion leaves the video started.
		controller.newIntent(new Intent().setData(Uri.parse("file:/b.mp4")).putExtra("repeat", true));
		button.performClick();
		controller.get().onCompletion(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void autoPlayPlaysEachFileAfterTheCall() {
		// While the phone is off-hook, the handler re-posts its message every 2 s instead of
		// playing.
		Receiver.callState = TelephonyManager.EXTRA_STATE_OFFHOOK;
		AutoPlay autoPlay = Robolectric.buildActivity(AutoPlay.class, new Intent().putExtra("files", "/a.jpg,/b.mp4")).setup().get();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals("archos.intent.action.TVOUT_SWITCH_TV", shadowOf(app).getBroadcastIntents().get(0).getAction());
		ShadowActivity shadow = shadowOf(autoPlay);
		// 6 s of looper time during the call starts no player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertNull(shadow.getNextStartedActivity());

		Receiver.callState = TelephonyManager.EXTRA_STATE_IDLE;
		// When the call state is idle, the next 2 s retry starts the first file, without repeat
		// because it is not the last.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent first = shadow.getNextStartedActivity();
		assertEquals(Uri.fromFile(new File("/a.jpg")), first.getData());
		assertFalse(first.hasExtra("repeat"));
		// One INTERVAL later the last file starts with repeat, and the wake lock is still held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoPlayHandler.INTERVAL));
		Intent last = shadow.getNextStartedActivity();
		assertEquals(Uri.fromFile(new File("/b.mp4")), last.getData());
		assertTrue(last.hasExtra("repeat") && lock.isHeld());
		// A further INTERVAL sends message 2, past the last index, which releases the lock and
		// finishes AutoPlay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoPlayHandler.INTERVAL));
		assertFalse(lock.isHeld());
		assertTrue(autoPlay.isFinishing());
	}

	@Test
	public void retryDialogRetriesAbortsAndCancels() {
		Bundle info = new Bundle();
		info.putString("type", "upload");
		info.putString("filename", "/pic.jpg");
		// A real task that is never executed, so item 1 has something to cancel.
		ShowMee2.uploadTask = new UploadTask(Robolectric.setupService(ShowMee2.class));
		ShowMee2.uploadTask.setBundle(info);
		ShowMee2.uploadSignaled = false;
		Intent intent = new Intent().putExtra("info", info);

		Retry retry = Robolectric.buildActivity(Retry.class, intent).setup().get();
		// Item 0 restarts ShowMee2 with the bundle's extras and sets the upload signal.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("/pic.jpg", shadowOf(app).getNextStartedService().getStringExtra("filename"));
		assertTrue(ShowMee2.uploadSignaled && retry.isFinishing());

		retry = Robolectric.buildActivity(Retry.class, intent).setup().get();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(ShowMee2.uploadTask.isCancelled() && retry.isFinishing());

		retry = Robolectric.buildActivity(Retry.class, intent).setup().get();
		// Cancelling the dialog only finishes Retry; idle lets the cancel callback run.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(retry.isFinishing());
	}

	@Test
	public void uploadWaitsForTheRelayThenSendsTheFileAndStops() throws Exception {
		// A port that was just closed, so the first upload attempts are refused and the task waits
		// for a signal.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		setup(closed.getLocalPort());
		File file = new File(app.getFilesDir(), "pic.jpg");
		Files.write(file.toPath(), "hello".getBytes());
		Intent upload = new Intent(app, ShowMee2.class).putExtra("type", "upload").putExtra("filename", file.getPath());
		// Two starts for the same file, with ids 6 and 7. The second bundle replaces the first, so
		// its title is the one sent and 7 is the id passed to stopSelf.
		ServiceController<ShowMee2> service = Robolectric.buildService(ShowMee2.class, new Intent(upload).putExtra("title", "g@h.i"))
				.create().startCommand(0, 6);
		service.withIntent(upload.putExtra("title", "a@b.c,d@e.f")).startCommand(0, 7);
		// The notification's tap intent carries the newest bundle under "info", which is where
		// Retry reads it.
		Intent retry = shadowOf(service.get().uploadNotification.contentIntent).getSavedIntent();
		assertEquals("a@b.c,d@e.f", retry.getBundleExtra("info").getString("title"));
		Thread.sleep(500);
		setup();
		Thread.sleep(500);
		// A live relay alone is not enough: the failed task stays waiting until it is signaled, so
		// no connection arrives.
		assertTrue(accepted.isEmpty());
		// The signal wakes the task, and AppHD.connect reads the new server setting.
		ShowMee2.notifyTasks();
		take("PUT ");
		assertEquals("PUT 5 a@b.c,d@e.f pic.jpg", line);
		byte[] data = new byte[5];
		in.readFully(data);
		assertEquals("hello", new String(data));
		// Notification 243, the upload task's id, is shown before the relay replies.
		await(() -> notifications.getNotification(243) != null);
		// OK completes transfer. On the next pass the loop sees the same bundle already done and
		// exits, and onPostExecute removes notification 243 and stops the service with id 7.
		write("OK\n");
		await(() -> ShowMee2.uploadTask.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(notifications.getNotification(243));
		assertEquals(7, shadowOf(service.get()).getStopSelfId());
	}

	@Test
	public void receivedNamesAreDownloadedAndPlayed() throws Exception {
		setup();
		// Creating ShowMee starts its worker, which connects with HELLO and the saved address.
		showMee = Robolectric.buildService(ShowMee.class).create();
		take("HELLO");
		assertEquals("HELLO me@x.y", line);
		Socket hello = socket;
		write("clip.mp4\n");
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		assertEquals("download", started[0].getStringExtra("type"));

		Robolectric.buildService(ShowMee2.class, started[0]).create().startCommand(0, 1);
		take("GET ");
		assertEquals("GET clip.mp4", line);
		// A length line of 3 followed by three bytes, which the task copies into the external
		// files directory.
		write("3\nabc");
		await(() -> ShowMee2.downloadTask.getStatus() == AsyncTask.Status.FINISHED);
		File saved = new File(app.getExternalFilesDir(null), "clip.mp4");
		assertEquals("abc", new String(Files.readAllBytes(saved.toPath())));
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(AutoPlay.class.getName(), play.getComponent().getClassName());
		assertEquals(saved.getPath(), play.getStringExtra("files"));

		// Closing the HELLO connection ends the worker's read loop; the test then waits until an
		// alarm aimed at OneShotAlarm3 is scheduled.
		hello.close();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		await(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm -> OneShotAlarm3.class.getName()
				.equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
	}

	/**
	 * The relay accepts this client but never writes to it, so a 10-byte copy blocks in read.
	 * Waiting until watcher.in is set ensures stop will find the stream.
	 */
	Future<?> blockedCopy(NetworkWatcher watcher) throws Exception {
		Socket client = new Socket(InetAddress.getLoopbackAddress(), relay.getLocalPort());
		Future<?> copy = Executors.newSingleThreadExecutor().submit(() -> {
			watcher.copy(client.getInputStream(), new ByteArrayOutputStream(), 10);
			return null;
		});
		await(() -> watcher.in != null);
		return copy;
	}

	/**
	 * Passes only if the copy ends with an exception within 5 s. A normal return fails the test,
	 * and a timeout escapes from get.
	 */
	void assertBroken(Future<?> copy) throws Exception {
		try {
			copy.get(5, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			return;
		}
		fail();
	}

	void receive(String action) {
		// Every event carries a ringing state extra; the test checks that it reaches
		// Receiver.callState only for the phone-state action, once an address is saved.
		new Receiver().onReceive(app, new Intent(action).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
	}

	@Test
	public void systemEventsReachTheServices() throws Exception {
		receive(Intent.ACTION_BOOT_COMPLETED);
		receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(Receiver.callState);

		setup();
		receive(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(ShowMee.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		assertEquals(TelephonyManager.EXTRA_STATE_RINGING, Receiver.callState);

		// A connectivity event with no active network must break a running download copy.
		Future<?> copy = blockedCopy(ShowMee2.downloadNotifier = new NetworkWatcher(app, "ee.belnoren.dp"));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		receive(ConnectivityManager.CONNECTIVITY_ACTION);
		assertBroken(copy);

		copy = blockedCopy(ShowMee2.uploadNotifier = new NetworkWatcher(app, "ee.belnoren.up"));
		// Screen-off must break a running upload copy too.
		receive(Intent.ACTION_SCREEN_OFF);
		assertBroken(copy);
	}

	void checkUpdate(String newest) throws Exception {
		UpdateChecker.check(app);
		take("VERSION");
		write(newest + "\n");
		// Reading -1 means the checker has closed its socket, and it closes the socket only after
		// any notification has been posted.
		assertEquals(-1, in.read());
	}

	@Test
	public void updateCheckOffersANewerVersion() throws Exception {
		setup();
		// The test app's versionCode lies between these replies: 1 posts nothing, while 2 posts
		// the market link.
		checkUpdate("1");
		assertNull(notifications.getNotification(UpdateChecker.NOTIFICATION_ID));
		checkUpdate("2");
		assertEquals(Uri.parse("market://details?id=ee.belnoren"), shadowOf(
				notifications.getNotification(UpdateChecker.NOTIFICATION_ID).contentIntent).getSavedIntent().getData());
	}

}
