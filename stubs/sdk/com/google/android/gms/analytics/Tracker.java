// Stand-in for Google Play services' analytics Tracker (analytics is not rebuilt): nothing is sent
// anywhere; every hit is kept in HITS, which a test can read.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
	/**
	 * Every hit sent by any tracker, in order: the hit's fields plus "&tid" (the tracker's id) and
	 * "&cd" (the screen name set when it was sent).
	 */
	public static final List<Map<String, String>> HITS = new CopyOnWriteArrayList<Map<String, String>>();

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(hit);
		sent.put("&tid", trackingId);
		if (screenName != null) {
			sent.put("&cd", screenName);
		}
		HITS.add(sent);
	}
}
