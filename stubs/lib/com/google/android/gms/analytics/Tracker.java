// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: no analytics service is
// rebuilt, so each hit is written to the log (tag "GAv4") with the tracking id and the screen name set.
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final String trackingId;
	private String screenName;
	private String appVersion;
	private String appName;
	private boolean advertisingIdCollection;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		// Unlike the library, the app name and version set on this tracker are never sent.
		android.util.Log.i("GAv4", trackingId + " screen=" + screenName + " " + new TreeMap<String, String>(params));
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void enableAdvertisingIdCollection(boolean enable) {
		this.advertisingIdCollection = enable;
	}

	public void setAppVersion(String version) {
		this.appVersion = version;
	}

	public void setAppName(String name) {
		this.appName = name;
	}
}
