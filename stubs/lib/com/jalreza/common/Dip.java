// Stand-in for the ad SDK's com.jalreza.common.Dip (not in this checkout).
package com.jalreza.common;

import android.content.Context;

public class Dip {

	public static int dipToPx(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
