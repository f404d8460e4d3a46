package com.daldavel.funny;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.inmobi.ads.InMobiNative;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubBackend;

/** Starts the stand-in backend for each test, with no ad content handed to the ad stand-in. */
public abstract class BackendTestCase {
	/**
	 * A fresh backend for each test, so counts changed by one test never reach the next.
	 */
	protected StubBackend backend;

	@Before
	public void startBackend() throws IOException {
		backend = new StubBackend();
		// The ad content is static, so it is reset here in case an earlier test set it.
		InMobiNative.setTestAdContent(null);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper, its clock going on with the real one, until the condition holds, for ten seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each pass. The 20 ms sleep gives network threads time to
		// answer, and the looper clock moves 20 ms so delayed posts fall due. That makes about 500
		// passes before the time-out.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
		}
	}

	/** Points the JVM's proxy at a local port where nothing listens. */
	static void cutBackendOff() throws IOException {
		// Port 0 takes a free port; closing the socket leaves nothing listening there, so proxied
		// connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}
	}

	/** A finger put down at fromY, dragged to toY and lifted. */
	static void drag(View view, int fromY, int toY) {
		long down = SystemClock.uptimeMillis();
		// +1 for a downward drag, -1 for an upward one, 0 if both points are equal.
		int step = Integer.signum(toY - fromY);
		// From 100 to 1000 this gives 100, 140, 150, 1000, then the lift at 1000.
		int[] ys = {fromY, fromY + 40 * step, fromY + 50 * step, toY, toY};
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Events are 20 ms apart, all at x = 100.
			MotionEvent event = MotionEvent.obtain(down, down + i * 20, action, 100, ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		// Runs whatever the gesture posted to the main thread.
		ShadowLooper.idleMainLooper();
	}
}
