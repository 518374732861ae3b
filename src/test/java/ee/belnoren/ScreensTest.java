package ee.belnoren;

import static ee.belnoren.Relay.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;
import org.sipdroid.sipua.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		Receiver.callState = null;
		ShowMee2.uploadTask = null;
	}

	void setAddress() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("address", "me@x.y").commit();
	}

	@Test
	public void settingsComeFirstAndLeavingThemStartsTheService() {
		Compose compose = Robolectric.buildActivity(Compose.class, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@b.c"))).setup().get();
		assertTrue(compose.isFinishing());
		assertEquals(AppHD.class.getName(), shadowOf(compose).getNextStartedActivity().getComponent().getClassName());

		ActivityController<AppHD> settings = Robolectric.buildActivity(AppHD.class).setup();
		assertEquals(app.getString(R.string.default_server), settings.get().findPreference("server").getSharedPreferences().getString("server", null));
		settings.pause();
		assertNull(shadowOf(app).getNextStartedService());
		setAddress();
		settings.resume().pause();
		assertEquals(ShowMee.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void helpShowsTheTextsAndLinks() {
		TextView text = Robolectric.setupActivity(HelpActivity.class).findViewById(R.id.help_text);
		Spanned shown = (Spanned) text.getText();
		for (int id : new int[] { R.string.summary, R.string.email, R.string.help_text })
			assertTrue(shown.toString().contains(Html.fromHtml(app.getString(id)).toString().trim()));
		URLSpan[] links = shown.getSpans(0, shown.length(), URLSpan.class);
		assertEquals(HelpActivity.getTosUrl(), links[0].getURL());
		assertEquals(HelpActivity.getPrivacyUrl(), links[1].getURL());
	}

	@Test
	public void sendingAFilePicksItAndStartsTheUpload() throws Exception {
		setAddress();
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "Name <a@b.c>", "d@e.f" });
		Compose compose = Robolectric.buildActivity(Compose.class, mail).setup().get();
		ShadowActivity shadow = shadowOf(compose);
		await(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent picker = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

		shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:/sdcard/pic.jpg")));
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals("upload", upload.getStringExtra("type"));
		assertEquals("/sdcard/pic.jpg", upload.getStringExtra("filename"));
		assertEquals("a@b.c,d@e.f", upload.getStringExtra("title"));
		assertTrue(compose.isFinishing());

		Compose none = Robolectric.buildActivity(Compose.class, mail.putExtra(Intent.EXTRA_EMAIL, new String[0])).setup().get();
		await(() -> none.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, none.findViewById(android.R.attr.theme).getVisibility());
		assertNull(shadowOf(none).getNextStartedActivityForResult());
	}

	@Test
	public void addressesAreUnwrapped() {
		Compose compose = new Compose();
		assertEquals("a@b.c", compose.extractAddress("Name <Other <a@b.c>>"));
		assertEquals("a@b.c", compose.extractAddress("Name <mailto:a@b.c>"));
		assertEquals("a@b.c <", compose.extractAddress("a@b.c <"));
	}

	@Test
	public void playerButtonTogglesAndRepeatStartsAgain() {
		ActivityController<Play> controller = Robolectric.buildActivity(Play.class, new Intent().setData(Uri.parse("file:/a.mp4"))).setup();
		Play play = controller.get();
		ShadowVideoView video = shadowOf(play.videoView);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		View button = play.findViewById(R.id.play);
		button.performClick();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		button.performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		play.onCompletion(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		controller.newIntent(new Intent().setData(Uri.parse("file:/b.mp4")).putExtra("repeat", true));
		button.performClick();
		play.onCompletion(null);
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertEquals("file:/b.mp4", video.getVideoURIString());
	}

	@Test
	public void autoPlayPlaysEachFileAfterTheCall() {
		Receiver.callState = TelephonyManager.EXTRA_STATE_OFFHOOK;
		AutoPlay autoPlay = Robolectric.buildActivity(AutoPlay.class, new Intent().putExtra("files", "/a.jpg,/b.mp4")).setup().get();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertEquals("archos.intent.action.TVOUT_SWITCH_TV", shadowOf(app).getBroadcastIntents().get(0).getAction());
		ShadowActivity shadow = shadowOf(autoPlay);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertNull(shadow.getNextStartedActivity());

		Receiver.callState = TelephonyManager.EXTRA_STATE_IDLE;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent first = shadow.getNextStartedActivity();
		assertEquals(Uri.fromFile(new File("/a.jpg")), first.getData());
		assertFalse(first.hasExtra("repeat"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoPlayHandler.INTERVAL));
		Intent last = shadow.getNextStartedActivity();
		assertEquals(Uri.fromFile(new File("/b.mp4")), last.getData());
		assertTrue(last.hasExtra("repeat"));
		assertTrue(lock.isHeld());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoPlayHandler.INTERVAL));
		assertFalse(lock.isHeld());
		assertTrue(autoPlay.isFinishing());
	}

	Retry retryDialog(Bundle info) {
		return Robolectric.buildActivity(Retry.class, new Intent().putExtra("info", info)).setup().get();
	}

	@Test
	public void retryDialogRetriesAbortsAndCancels() {
		Bundle info = new Bundle();
		info.putString("type", "upload");
		info.putString("title", "a@b.c");
		info.putString("filename", "/pic.jpg");
		ShowMee2.uploadTask = new UploadTask(Robolectric.setupService(ShowMee2.class));
		ShowMee2.uploadTask.setBundle(info);
		ShowMee2.uploadSignaled = false;

		Retry retry = retryDialog(info);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent again = shadowOf(app).getNextStartedService();
		assertEquals(ShowMee2.class.getName(), again.getComponent().getClassName());
		assertEquals("/pic.jpg", again.getStringExtra("filename"));
		assertTrue(ShowMee2.uploadSignaled);
		assertTrue(retry.isFinishing());

		retry = retryDialog(info);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(ShowMee2.uploadTask.isCancelled());
		assertTrue(retry.isFinishing());

		retry = retryDialog(info);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(retry.isFinishing());
	}

}
