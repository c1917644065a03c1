// Stand-in for the ad SDK's com.jalreza.interstitial.AdstirInterstitialListener (not in this checkout).
package com.jalreza.interstitial;

public interface AdstirInterstitialListener {
	void onLoad(int spot);

	void onFailed(int spot);

	void onStart(int spot);

	void onStartFailed(int spot);

	void onFinished(int spot);

	void onClose(int spot);
}
