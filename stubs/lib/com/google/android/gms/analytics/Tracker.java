// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: keeps the values it is given
// and sends nothing (no analytics service is rebuilt).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
	private String screenName;
	private String appVersion;
	private String appName;
	private boolean advertisingIdCollection;

	public void send(Map<String, String> params) {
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
