/*
 * Stand-in for the ad SDK's native ad: there is no ad network here, so load() answers no fill.
 * Only a test's own call to setTestAdContent hands it an ad's content (a JSON string); load()
 * then succeeds with it.
 */
package com.inmobi.ads;

import android.view.View;

import java.util.Map;

public class InMobiNative {
	private static String testAdContent;

	private final long placementId;
	private final NativeAdListener listener;
	private Object adContent;
	private static int reportedClicks;

	public interface NativeAdListener {
		void onAdLoadSucceeded(InMobiNative inMobiNative);

		void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus status);

		void onAdDismissed(InMobiNative inMobiNative);

		void onAdDisplayed(InMobiNative inMobiNative);

		void onUserLeftApplication(InMobiNative inMobiNative);
	}

	public InMobiNative(long placementId, NativeAdListener listener) {
		this.placementId = placementId;
		this.listener = listener;
	}

	/** For tests only: the content that later loads answer with, or null for no fill. */
	public static void setTestAdContent(String json) {
		testAdContent = json;
	}

	public void load() {
		if (testAdContent == null) {
			listener.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill for placement " + placementId));
		} else {
			adContent = testAdContent;
			listener.onAdLoadSucceeded(this);
		}
	}

	public Object getAdContent() {
		return adContent;
	}

	/**
	 * Only counts the click; the params are ignored and, unlike the SDK, no landing page opens.
	 */
	public void reportAdClickAndOpenLandingPage(Map<String, String> params) {
		reportedClicks++;
	}

	/** How many ad clicks have been reported since the JVM started. */
	public static int getReportedClicks() {
		return reportedClicks;
	}

	public static void bind(View view, InMobiNative nativeAd) {
	}

	public static void unbind(View view) {
	}

	public void resume() {
	}

	public void pause() {
	}
}
