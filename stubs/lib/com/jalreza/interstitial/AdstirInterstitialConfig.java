// Stand-in for the ad SDK's com.jalreza.interstitial.AdstirInterstitialConfig (not in this checkout):
// only used as a type argument, so it has no members.
package com.jalreza.interstitial;

public class AdstirInterstitialConfig {
}
