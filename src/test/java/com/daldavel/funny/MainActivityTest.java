/*
 * End-to-end tests of MainActivity on Robolectric against the test backend. The screen is 4000dp
 * tall so that every row of a loaded page is laid out and can be read directly. Each test starts
 * the app and waits for the first channel's list. It then checks tabs, row templates,
 * pull-to-refresh in both directions, like and unlike, play, share and ad rows. Rows are reached
 * through the header-wrapped adapter, and by list child position offset by the header.
 */
package com.daldavel.funny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.inmobi.ads.InMobiNative;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The main screen against the stand-in backend; the tall screen lays out every row of a page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class MainActivityTest extends BackendTestCase {
	private MainActivity activity;
	/**
	 * The pull-to-refresh wrapper; list holds the ListView inside it, which contains the rows.
	 */
	private PullToRefreshListView pullList;
	private ListView list;

	/** Starts the app and waits until the first channel's page is laid out. */
	private void start() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list sits in a pager page that exists only after the channels have loaded, so it is
		// looked up again on each poll. More than ten children means the header plus a full page
		// of rows.
		await(() -> (pullList = (PullToRefreshListView) activity.findViewById(R.id.pull_list_view)) != null
				&& pullList.getRefreshableView().getChildCount() > 10);
		list = pullList.getRefreshableView();
	}

	private ListAdapter rows() {
		// The list wraps its adapter to add the header, so topic rows are read from the wrapped
		// adapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The shown row of topic index i (the list's header row comes first). */
	private View row(int i) {
		// Child positions count from the first visible row and include the header: with nothing
		// scrolled, topic 0 is child 1.
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private List<String> pids() {
		List<String> pids = new ArrayList<String>();
		for (int i = 0; i < rows().getCount(); i++) {
			// Each row's item is the topic's JSON object, with its pid under "topic".
			pids.add(((JSONObject) rows().getItem(i)).optJSONObject("topic").optString("pid"));
		}
		return pids;
	}

	@Test
	public void tabsAreTheServersChannelsAndEachPageAsksForItsOwn() throws Exception {
		start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Hot", pager.getAdapter().getPageTitle(0));
		assertEquals("Fresh", pager.getAdapter().getPageTitle(1));
		// Each page requests its own channel. The Fresh page's request may come later, so it is
		// awaited, while Hot's has already been sent.
		await(() -> backend.requests.stream().anyMatch(r -> r.startsWith("/funny.php") && r.contains("channel=fresh")));
		assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("/funny.php") && r.contains("channel=hot")));
		assertEquals("113", pids().get(0));
	}

	@Test
	public void rowsFollowTheirTemplete() throws Exception {
		start();
		// No ad content was handed to the ad stand-in: the page loads with no ad row.
		assertEquals(10, rows().getCount());
		// The first four rows of Hot are a text, a picture, a GIF and a video topic, in that
		// order.
		View txt = row(0), pic = row(1), gif = row(2), vid = row(3);
		assertEquals(backend.find("113").getAsJsonObject("topic").get("body").getAsString(), text(txt, R.id.txt_content));
		assertEquals(View.GONE, txt.findViewById(R.id.rlc_media).getVisibility());
		assertEquals(View.VISIBLE, pic.findViewById(R.id.rlc_media).getVisibility());
		assertEquals(View.GONE, pic.findViewById(R.id.ibt_play).getVisibility());
		assertEquals(View.VISIBLE, gif.findViewById(R.id.ibt_play).getVisibility());
		assertEquals(View.VISIBLE, vid.findViewById(R.id.ibt_play).getVisibility());
		for (int i = 0; i < 4; i++) {
			assertEquals(backend.find(pids().get(i)).getAsJsonObject("active_count").get("up_count").getAsString(), text(row(i), R.id.btn_like));
			assertEquals(backend.find(pids().get(i)).getAsJsonObject("active_count").get("down_count").getAsString(), text(row(i), R.id.btn_unlike));
		}
		// The picture comes from the server (80x60), not the 64x64 placeholder.
		NetworkImageView image = (NetworkImageView) pic.findViewById(R.id.pic);
		await(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 80);
		assertTrue(backend.requests.contains("/media/green.png"));
	}

	@Test
	public void pullDownPutsOnlyNewerTopicsOnTop() throws Exception {
		start();
		// Topic 114 is added on the server after the first page has loaded.
		backend.addTopic(JsonParser.parseString("{\"channel\":\"hot\",\"topic\":{\"pid\":114,\"templete\":\"Txt\",\"body\":\"Brand new\"},"
				+ "\"active_count\":{\"up_count\":0,\"down_count\":0}}").getAsJsonObject());
		// Dragging down from near the top asks for newer topics.
		drag(pullList, 100, 1000);
		await(() -> rows().getCount() == 11);
		// Only 114 is added, at the top; the ten rows already shown keep their order.
		assertEquals(List.of("114", "113", "112", "111", "110", "109", "108", "107", "106", "105", "104"), pids());
	}

	@Test
	public void pullUpAppendsTheOlderPage() throws Exception {
		start();
		// Dragging up from low on the screen loads the next, older page.
		drag(pullList, 2000, 1000);
		await(() -> rows().getCount() == 13);
		// The older page is requested with max_id set to the last shown pid, 104, and its three
		// topics are appended after the ten.
		assertTrue(backend.requests.stream().anyMatch(r -> r.contains("channel=hot") && r.contains("max_id=104")));
		assertEquals(List.of("103", "102", "101"), pids().subList(10, 13));
	}

	@Test
	public void likeAndUnlikeSendTheRowsPidAndCountOneMore() throws Exception {
		start();
		row(0).findViewById(R.id.btn_like).performClick();
		// Like takes the shown count from 41 to 42, and unlike then takes 9 to 10.
		await(() -> "42".equals(text(row(0), R.id.btn_like)));
		row(0).findViewById(R.id.btn_unlike).performClick();
		await(() -> "10".equals(text(row(0), R.id.btn_unlike)));
		// The backend's counts are awaited because the requests finish after the buttons have
		// updated.
		await(() -> backend.find("113").getAsJsonObject("active_count").get("down_count").getAsInt() == 10);
		assertEquals(42, backend.find("113").getAsJsonObject("active_count").get("up_count").getAsInt());
		assertTrue(backend.requests.stream().anyMatch(r -> r.startsWith("/set_favorite.php") && r.contains("fid=113") && r.contains("status=up")));
	}

	@Test
	public void playOpensTheViewerForTheTemplete() throws Exception {
		start();
		// Row 2 holds a GIF topic and row 3 a video topic, so play opens AcGif and then AcVideo.
		row(2).findViewById(R.id.ibt_play).performClick();
		Intent gif = shadowOf(activity).getNextStartedActivity();
		assertEquals(AcGif.class.getName(), gif.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + backend.port() + "/media/dance.gif", gif.getStringExtra("media_url"));
		row(3).findViewById(R.id.ibt_play).performClick();
		Intent vid = shadowOf(activity).getNextStartedActivity();
		assertEquals(AcVideo.class.getName(), vid.getComponent().getClassName());
		assertEquals("http://img.funnyapp.example/media/clip.mp4", vid.getStringExtra("media_url"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareSendsTextOrThePictureAsPng() throws Exception {
		start();
		row(0).findViewById(R.id.btn_facebook).performClick();
		// A text topic is shared as plain text inside a chooser intent.
		Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", text.getType());
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).startsWith(text(row(0), R.id.txt_content) + " #Funny#"));

		row(1).findViewById(R.id.btn_facebook).performClick();
		Intent image = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", image.getType());
		// A picture topic is shared as a PNG written to the external cache directory; bytes 1 to 3
		// of a PNG file spell "PNG".
		File png = new File(((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(activity.getExternalCacheDir(), png.getParentFile());
		byte[] bytes = Files.readAllBytes(png.toPath());
		assertEquals("PNG", new String(bytes, 1, 3, "US-ASCII"));
	}

	@Test
	public void adRowFollowsEveryFiveTopicsAndReportsItsClick() throws Exception {
		// Once ad content is set, an ad row follows every five topics.
		InMobiNative.setTestAdContent("{\"title\":\"Ad title\",\"description\":\"Ad text\",\"cta\":\"Install\","
				+ "\"screenshots\":{\"url\":\"http://img.funnyapp.example/media/red.png\"}}");
		start();
		// Ten topics plus two ads, at adapter positions 5 and 11; ad items are told apart by their
		// "cta" key.
		await(() -> rows().getCount() == 12);
		assertTrue(((JSONObject) rows().getItem(5)).has("cta"));
		assertTrue(((JSONObject) rows().getItem(11)).has("cta"));
		// The ad row shows the title and the description joined by a newline, and hides
		// rlc_action.
		await(() -> row(5) != null && "Ad title\nAd text".equals(text(row(5), R.id.txt_content)));
		assertEquals(View.GONE, row(5).findViewById(R.id.rlc_action).getVisibility());
		int clicks = InMobiNative.getReportedClicks();
		// The list position is 6 because the header takes position 0.
		list.performItemClick(row(5), 6, 6);
		assertEquals(clicks + 1, InMobiNative.getReportedClicks());
	}
}
