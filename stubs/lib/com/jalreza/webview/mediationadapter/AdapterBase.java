// Stand-in for the ad SDK's com.jalreza.webview.mediationadapter.AdapterBase (not in this checkout):
// the base that NativeBannerAdapterBase extends.
package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Map;

public abstract class AdapterBase {
	private final Map<String, String> parameters;

	public AdapterBase(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	protected Map<String, String> getParameters() {
		return parameters;
	}

	public abstract ViewGroup getAdView();

	protected abstract void destroy();

	protected abstract void fetch(Activity activity);
}
