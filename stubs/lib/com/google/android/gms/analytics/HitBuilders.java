// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders: each builder's build()
// returns a Map of the values that were set.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> map = new HashMap<String, String>();
			// Keys here are plain names such as "hitType" and "category", unlike the Google
			// Analytics SDK, whose builders use measurement-protocol keys such as "&t" and "&ec".
			map.put("hitType", "screenview");
			return map;
		}
	}

	public static class EventBuilder {
		private final Map<String, String> map = new HashMap<String, String>();

		public EventBuilder() {
			map.put("hitType", "event");
		}

		public EventBuilder setCategory(String category) {
			map.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			map.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			map.put("value", Long.toString(value));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}

	public static class ExceptionBuilder {
		private final Map<String, String> map = new HashMap<String, String>();

		public ExceptionBuilder() {
			map.put("hitType", "exception");
		}

		public ExceptionBuilder setDescription(String description) {
			map.put("description", description);
			return this;
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			map.put("fatal", Boolean.toString(fatal));
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(map);
		}
	}
}
