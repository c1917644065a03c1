// Stand-in for the ad SDK's com.jalreza.webview.AdstirMraidView (not in this checkout): a banner-sized
// placeholder that shows "AD" on a solid background instead of loading an ad.
package com.jalreza.webview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdstirMraidView extends FrameLayout {

	public enum AdSize {
		Size320x50(320, 50);

		final int widthDip;
		final int heightDip;

		AdSize(int widthDip, int heightDip) {
			this.widthDip = widthDip;
			this.heightDip = heightDip;
		}
	}

	public AdstirMraidView(Activity activity, String mediaId, int spot, AdSize size, long interval) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (size.widthDip * density + 0.5f),
				(int) (size.heightDip * density + 0.5f)));
		setBackgroundColor(Color.rgb(0x60, 0x7D, 0x8B));
		TextView label = new TextView(activity);
		label.setText("AD");
		label.setTextColor(Color.WHITE);
		label.setTextSize(20);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
