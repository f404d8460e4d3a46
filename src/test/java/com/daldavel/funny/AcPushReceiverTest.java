/*
 * Robolectric tests for AcPushReceiver. A "pid" extra makes it load that one post from the test
 * backend and show it like a list row, with like, unlike, share, play and back buttons. A
 * "package_name" extra opens that app's store page instead. Network failures are forced by
 * pointing the JVM's HTTP proxy port at a dead socket, and the retry case points the proxy back at
 * the backend.
 */
package com.daldavel.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcPushReceiverTest extends BackendTestCase {

	private static AcPushReceiver open(String key, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcPushReceiver.class).putExtra(key, value);
		// Each call builds a fresh activity carrying a single string extra under the given key.
		return Robolectric.buildActivity(AcPushReceiver.class, intent).setup().get();
	}

	/** Opens the post screen with that pid and waits until the post is shown. */
	private static AcPushReceiver openPost(String pid) throws Exception {
		AcPushReceiver activity = open("pid", pid);
		// The info view hides once the post has arrived and is shown.
		await(() -> activity.findViewById(R.id.infoview).getVisibility() == View.GONE);
		return activity;
	}

	private static String text(AcPushReceiver activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String count(String pid, String key) {
		// Reads the count the backend now holds for that post, which shows what the like and
		// unlike requests changed.
		return backend.find(pid).getAsJsonObject("active_count").get(key).getAsString();
	}

	@Test
	public void showsTheTextPostLikesAndSharesIt() throws Exception {
		AcPushReceiver activity = openPost("113");
		assertEquals(backend.find("113").getAsJsonObject("topic").get("body").getAsString(), text(activity, R.id.txt_content));
		assertEquals(View.GONE, activity.findViewById(R.id.rlc_media).getVisibility());
		// Post 113 starts with 41 likes and 9 unlikes on the backend.
		assertEquals("41", text(activity, R.id.btn_like));
		assertEquals("9", text(activity, R.id.btn_unlike));

		activity.findViewById(R.id.btn_like).performClick();
		activity.findViewById(R.id.btn_unlike).performClick();
		// The buttons show the new counts right after the click, before the backend has answered,
		// so the backend side is awaited below.
		assertEquals("42", text(activity, R.id.btn_like));
		assertEquals("10", text(activity, R.id.btn_unlike));
		await(() -> count("113", "up_count").equals("42") && count("113", "down_count").equals("10"));

		activity.findViewById(R.id.btn_facebook).performClick();
		// Sharing a text post starts a chooser that wraps a plain-text send intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(text(activity, R.id.txt_content) + " #Funny#"));
	}

	@Test
	public void playOpensTheGifViewerOrTheVideoPlayer() throws Exception {
		// In the backend's data, post 111 is a GIF and post 110 a video, so play opens AcGif and
		// AcVideo respectively, each with the media address as "media_url".
		AcPushReceiver gifPost = openPost("111");
		assertEquals(View.VISIBLE, gifPost.findViewById(R.id.rlc_media).getVisibility());
		gifPost.findViewById(R.id.ibt_play).performClick();
		Intent gif = shadowOf(gifPost).getNextStartedActivity();
		assertEquals(AcGif.class.getName(), gif.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + backend.port() + "/media/dance.gif", gif.getStringExtra("media_url"));

		AcPushReceiver vidPost = openPost("110");
		vidPost.findViewById(R.id.ibt_play).performClick();
		Intent vid = shadowOf(vidPost).getNextStartedActivity();
		assertEquals(AcVideo.class.getName(), vid.getComponent().getClassName());
		assertEquals("http://img.funnyapp.example/media/clip.mp4", vid.getStringExtra("media_url"));
	}

	@Test
	public void picturePostHidesPlayAndBackOpensTheMainScreen() throws Exception {
		AcPushReceiver activity = openPost("112");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlc_media).getVisibility());
		// Post 112 is a picture: the media area shows, but the play button is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.ibt_play).getVisibility());
		activity.findViewById(R.id.ibt_back).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void packageNameOpensTheStorePage() {
		AcPushReceiver activity = open("package_name", "com.example.other");
		// A package name alone makes the activity start a view intent on the store's details
		// address for that package and then finish.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.example.other", view.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unreachableBackendShowsErrorAndRetryLoadsThePost() throws Exception {
		// The backend's port is saved before the proxy is cut off, so the proxy can be pointed
		// back at it for the retry.
		int port = backend.port();
		cutBackendOff();
		AcPushReceiver activity = open("pid", "107");
		View retry = activity.findViewById(R.id.ibt);
		// This waits for error mode; the retry button is the view with id ibt.
		await(() -> retry.getVisibility() == View.VISIBLE);
		// The device still reports an active network, so the server-error tips are shown rather
		// than the no-network ones.
		assertEquals(activity.getString(R.string.tip_net_error_main), text(activity, R.id.tv_main_tip));
		assertEquals(activity.getString(R.string.tip_net_error_sub), text(activity, R.id.tv_sub_tip));
		assertEquals(View.GONE, activity.findViewById(R.id.rlc_loader).getVisibility());

		System.setProperty("http.proxyPort", String.valueOf(port));
		retry.performClick();
		// Once the proxy leads to the backend again, the retry loads post 107 and hides the info
		// view.
		await(() -> activity.findViewById(R.id.infoview).getVisibility() == View.GONE);
		assertEquals(backend.find("107").getAsJsonObject("topic").get("body").getAsString(), text(activity, R.id.txt_content));
	}

	@Test
	public void withoutNetworkTheTipsSaySo() throws Exception {
		cutBackendOff();
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, HttpHelper.isNetworkConnected returns false, which selects the
		// not-connected tips.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AcPushReceiver activity = open("pid", "107");
		await(() -> activity.findViewById(R.id.ibt).getVisibility() == View.VISIBLE);
		assertEquals(activity.getString(R.string.tip_net_not_connected_main), text(activity, R.id.tv_main_tip));
		assertEquals(activity.getString(R.string.tip_net_not_connected_sub), text(activity, R.id.tv_sub_tip));
	}
}
