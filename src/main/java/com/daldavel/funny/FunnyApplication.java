package com.daldavel.funny;

import android.app.Application;

import com.talbetix.captechbuzz.model.images.ImageCacheManager;

/**
 * Builds the shared image loader once per process, before any activity starts.
 */
public class FunnyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Ready before any screen, AcPushReceiver opened straight from a push included.
		ImageCacheManager.getInstance().init(this);
	}
}
