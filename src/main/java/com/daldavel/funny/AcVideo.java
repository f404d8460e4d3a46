/*
 * Plays the video whose address arrives in the "media_url" intent extra. A spinner stays up while
 * the stream prepares; once it is prepared the spinner is hidden and playback starts. On a
 * playback error a short "loading error " toast appears and the spinner is hidden. A tap anywhere
 * on the root view finishes the activity.
 */
package com.daldavel.funny;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

public class AcVideo extends Activity {
	private VideoView videoView;
	private ProgressBar loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_video);

		String videoUrl = getIntent().getStringExtra("media_url");
		videoView = (VideoView) findViewById(R.id.video_view);
		loader = (ProgressBar) findViewById(R.id.loader);

		// Both listeners are attached before setVideoURI, which starts preparing the stream.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loader.setVisibility(View.GONE);
				videoView.start();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(getApplicationContext(), "loading error ", Toast.LENGTH_SHORT).show();
				loader.setVisibility(View.GONE);
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(videoUrl));

		RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.root);
		// Tapping anywhere on the root closes the player.
		rlRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
