/*
 * Robolectric tests for AcGif and AcVideo, each launched with a "media_url" extra as the play
 * buttons send it. The GIF cases fetch files from the local test backend and wait for the spinner
 * to go. The video case only checks the address handed to VideoView and that a tap closes the
 * screen.
 */
package com.daldavel.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

/** The GIF viewer and the video player, opened as the play buttons open them. */
@RunWith(RobolectricTestRunner.class)
public class AcGifTest extends BackendTestCase {

	private static <T extends Activity> T open(Class<T> type, String mediaUrl) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("media_url", mediaUrl);
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private AcGif openGif(String file) throws Exception {
		AcGif activity = open(AcGif.class, "http://127.0.0.1:" + backend.port() + "/media/" + file);
		// The failing-request case also passes through this wait before it checks its toast.
		await(() -> activity.findViewById(R.id.loader).getVisibility() == View.GONE);
		return activity;
	}

	@Test
	public void showsTheDecodedGifAndClosesOnTap() throws Exception {
		AcGif activity = openGif("dance.gif");
		ImageView view = (ImageView) activity.findViewById(R.id.network_gifimageview);
		assertTrue(view.getDrawable() instanceof GifDrawable);
		// The decoded drawable keeps the 40 by 30 size of the served dance.gif.
		assertEquals(40, view.getDrawable().getIntrinsicWidth());
		assertEquals(30, view.getDrawable().getIntrinsicHeight());
		activity.findViewById(R.id.root).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bytesThatAreNoGifSetNothing() throws Exception {
		AcGif activity = openGif("red.png");
		// PNG bytes do not decode as a GIF, so the image view is left without a drawable.
		assertNull(((ImageView) activity.findViewById(R.id.network_gifimageview)).getDrawable());
	}

	@Test
	public void aFailedRequestShowsTheLoadingErrorToast() throws Exception {
		openGif("missing.gif");
		assertEquals("loading error ", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoPlayerIsGivenTheUrlAndClosesOnTap() {
		AcVideo activity = open(AcVideo.class, "http://img.funnyapp.example/media/clip.mp4");
		VideoView video = (VideoView) activity.findViewById(R.id.video_view);
		// Robolectric's VideoView records the URI without playing it, so the address does not need
		// to be reachable.
		assertEquals("http://img.funnyapp.example/media/clip.mp4", shadowOf(video).getVideoURIString());
		activity.findViewById(R.id.root).performClick();
		assertTrue(activity.isFinishing());
	}
}
