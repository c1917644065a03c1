// Stand-in for the ad SDK's com.jalreza.interstitial.AdstirInterstitial (not in this checkout): no ad
// service is rebuilt, so a load always reports failure to the listener and nothing can be shown.
package com.jalreza.interstitial;

import android.app.Activity;
import android.location.Location;

public class AdstirInterstitial {
	private final int spot;
	private AdstirInterstitialListener listener;
	private AdstirInterstitialClickListener clickListener;
	private Location location;

	public static void init(Activity activity, String mediaId, int[] spots) {
	}

	public AdstirInterstitial(Activity activity, String mediaId, int spot) {
		this.spot = spot;
	}

	public void setAdstirInterstitialListener(AdstirInterstitialListener listener) {
		this.listener = listener;
	}

	public void setAdstirInterstitialClickListener(AdstirInterstitialClickListener listener) {
		this.clickListener = listener;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public void load() {
		if (listener != null) {
			listener.onFailed(spot);
		}
	}

	public boolean canShow() {
		return false;
	}

	public boolean show() {
		if (listener != null) {
			listener.onStartFailed(spot);
		}
		return false;
	}

	public void destroy() {
		listener = null;
		clickListener = null;
	}

	public void pause() {
	}

	public void resume() {
	}
}
