/*
 * Plays the video at the intent's data URI with media controls, showing over the lock screen and
 * turning the screen on. A "repeat" extra restarts playback on completion and keeps it going on
 * pause; a new intent swaps in its URI.
 */
package ee.belnoren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import org.sipdroid.sipua.R;

public class Play extends Activity implements MediaPlayer.OnCompletionListener {

	VideoView videoView;
	
	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play);
		
		context = this;
		
		videoView = findViewById(R.id.video_frame);
		videoView.setVideoURI(getIntent().getData());
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(this);
		videoView.start();
		
		findViewById(R.id.play).setOnClickListener(new PlayClickListener(this));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so the later "repeat" checks in onPause and onCompletion read the new intent's
		// extras.
		setIntent(intent);
		videoView.setVideoURI(intent.getData());
		videoView.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Without "repeat", leaving the screen pauses playback; with it, the video keeps playing.
		if(!getIntent().hasExtra("repeat"))
			videoView.pause();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if(getIntent().hasExtra("repeat"))
			videoView.start();
	}
}
