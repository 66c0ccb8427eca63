// Stand-in for Google Play services' GoogleAnalytics (analytics is not rebuilt): its trackers keep
// what they are sent in memory (see Tracker.HITS).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** The configuration resource is not read; the tracker is named after its id. */
	public Tracker newTracker(int configResId) {
		return new Tracker("res:" + configResId);
	}
}
