package com.daldavel.funny;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AcPushReceiverTest {

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void unreachableBackendShowsErrorWithRetry() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closedPort));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AcPushReceiver.class).putExtra("pid", "7");
		AcPushReceiver activity = Robolectric.buildActivity(AcPushReceiver.class, intent).setup().get();
		View retry = activity.findViewById(R.id.ibt);
		await(() -> retry.getVisibility() == View.VISIBLE);

		assertEquals(activity.getString(R.string.tip_net_error_main), ((TextView) activity.findViewById(R.id.tv_main_tip)).getText().toString());
		assertEquals(activity.getString(R.string.tip_net_error_sub), ((TextView) activity.findViewById(R.id.tv_sub_tip)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.rlc_loader).getVisibility());
	}
}
