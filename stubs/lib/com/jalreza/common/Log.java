// Stand-in for the ad SDK's com.jalreza.common.Log (not in this checkout): writes to android.util.Log.
package com.jalreza.common;

public class Log {
	private static final String TAG = "AdStir";

	public static void e(String message) {
		android.util.Log.e(TAG, message);
	}

	public static void e(Throwable t) {
		android.util.Log.e(TAG, String.valueOf(t), t);
	}

	public static void i(Throwable t) {
		android.util.Log.i(TAG, String.valueOf(t), t);
	}

	public static void d(String message) {
		android.util.Log.d(TAG, message);
	}
}
