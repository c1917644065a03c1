// Stand-in for Google Analytics' com.google.android.gms.analytics.StandardExceptionParser: describes an
// exception by its class, message and the thread name.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	/**
	 * Unlike the library, no throwing class, method or line is named.
	 */
	public String getDescription(String threadName, Throwable t) {
		return t + " (thread " + threadName + ")";
	}
}
