// Stand-in for Google Mobile Ads' com.google.android.gms.ads.mediation.MediationAdRequest.
package com.google.android.gms.ads.mediation;

import android.location.Location;

public interface MediationAdRequest {
	Location getLocation();
}
