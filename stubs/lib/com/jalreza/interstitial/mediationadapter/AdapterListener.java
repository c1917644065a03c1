// Stand-in for the ad SDK's com.jalreza.interstitial.mediationadapter.AdapterListener (not in this checkout).
package com.jalreza.interstitial.mediationadapter;

import com.jalreza.videoreward.AdstirVideoRewardResult;

public interface AdapterListener {
	void onLoad(int spot);

	void onFailed(int spot);

	void onStart();

	void onStartFailed(int spot);

	void onClicked();

	void onFinished(AdstirVideoRewardResult result);

	void onClose();

	void onReward();

	void onRewardCanceled();
}
