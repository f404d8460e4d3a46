package com.daldavel.funny;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AcPushReceiverTest extends BackendTestCase {

	@Test
	public void unreachableBackendShowsErrorWithRetry() throws Exception {
		cutBackendOff();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcPushReceiver.class).putExtra("pid", "107");
		AcPushReceiver activity = Robolectric.buildActivity(AcPushReceiver.class, intent).setup().get();
		View retry = activity.findViewById(R.id.ibt);
		await(() -> retry.getVisibility() == View.VISIBLE);

		assertEquals(activity.getString(R.string.tip_net_error_main), ((TextView) activity.findViewById(R.id.tv_main_tip)).getText().toString());
		assertEquals(activity.getString(R.string.tip_net_error_sub), ((TextView) activity.findViewById(R.id.tv_sub_tip)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.rlc_loader).getVisibility());
	}
}
