package com.bratavio.beekstoolkit;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application: gives the screens their analytics Tracker.
 */
public class AnalyticsApplication extends Application {

	private Tracker mTracker;

	/**
	 * The Tracker is created on the first call and kept.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = new Tracker();
		}
		return mTracker;
	}
}
