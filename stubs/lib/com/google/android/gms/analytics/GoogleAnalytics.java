// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics (the Play services
// SDK is not rebuilt here): hands out a Tracker for the tracking id of the given tracker XML.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		// A new instance per call, unlike Google Analytics' shared singleton.
		return new GoogleAnalytics(context);
	}

	/** Reads ga_trackingId from the tracker XML (a resources file of string and bool items). */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		try {
			XmlResourceParser xml = context.getResources().getXml(configResId);
			for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
				if (e == XmlPullParser.START_TAG && "ga_trackingId".equals(xml.getAttributeValue(null, "name"))) {
					trackingId = xml.nextText();
				}
			}
			xml.close();
		} catch (Exception e) {
			throw new IllegalArgumentException("unreadable tracker configuration", e);
		}
		return new Tracker(trackingId);
	}
}
