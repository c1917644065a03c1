// Stand-in for the ad SDK's com.jalreza.interstitial.AdstirInterstitialClickListener (not in this checkout).
package com.jalreza.interstitial;

public interface AdstirInterstitialClickListener {
	void onClick(int spot);
}
