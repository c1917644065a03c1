// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest: only the error codes the
// mediation adapter passes on.
package com.google.android.gms.ads;

public class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NO_FILL = 3;
}
