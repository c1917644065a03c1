// Stand-in for Google Mobile Ads' com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
	void onAdLoaded();

	/**
	 * Declared here; the library's listener inherits these callbacks from CustomEventListener and
	 * adds only onAdLoaded.
	 */
	void onAdFailedToLoad(int errorCode);

	void onAdOpened();

	void onAdClicked();

	void onAdLeftApplication();

	void onAdClosed();
}
