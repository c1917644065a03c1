// Stand-in for the ad SDK's com.jalreza.legacyintersitial.AdstirLegacyInterstitialActivity (not in this
// checkout): only its class is referenced, so it is an empty Activity.
package com.jalreza.legacyintersitial;

import android.app.Activity;

public class AdstirLegacyInterstitialActivity extends Activity {
}
