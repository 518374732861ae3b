/*
 * Toggles the Play activity's video view on each click, choosing pause or start from isPlaying at
 * the moment of the click.
 */
package ee.belnoren;

import android.view.View;

/**
 * Pauses a playing video, else starts it.
 */
public class PlayClickListener implements View.OnClickListener {

	final Play play;

	public PlayClickListener(Play play) {
		this.play = play;
	}

	@Override
	public void onClick(View v) {
		if (play.videoView.isPlaying())
			play.videoView.pause();
		else
			play.videoView.start();
	}

}
