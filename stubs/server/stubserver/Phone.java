/*
 * Stand-in for the phone: starts the stub backend, runs the app's launcher, MainActivity, under
 * Robolectric with the JVM's proxy pointed at the backend, waits for the channels and the first
 * channel's topics, and prints what the screen shows. The README's start command runs it; it is
 * not one of the tests.
 */
package stubserver;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daldavel.funny.MainActivity;
import com.daldavel.funny.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void run() throws Exception {
		StubBackend backend = new StubBackend();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		long end = System.currentTimeMillis() + 20000;
		PullToRefreshListView pullList;
		while ((pullList = (PullToRefreshListView) activity.findViewById(R.id.pull_list_view)) == null
				|| pullList.getRefreshableView().getAdapter().getCount() <= 2) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the first channel's topics did not arrive");
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		StringBuilder tabs = new StringBuilder("Tabs:");
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			tabs.append(i == 0 ? " " : " | ").append(pager.getAdapter().getPageTitle(i));
		}
		System.out.println(tabs);
		ListView list = pullList.getRefreshableView();
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			System.out.println(text(row, R.id.txt_content) + "  [like " + text(row, R.id.btn_like) + ", unlike "
					+ text(row, R.id.btn_unlike) + "]");
		}
		backend.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
