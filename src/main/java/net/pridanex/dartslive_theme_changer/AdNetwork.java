/*
 * Puts banner ads into a given view group and keeps a few interstitial flags for callers to set
 * and poll; most interstitial and lifecycle methods have empty bodies. InitializeBanner asks
 * Common for a randomly weighted network type and builds a view only for AD_adstir, leaving the
 * group untouched otherwise. The activity passed to the constructor is the one used to build that
 * view.
 */
package net.pridanex.dartslive_theme_changer;

import android.app.Activity;
import android.view.ViewGroup;

import com.jalreza.webview.AdstirMraidView;

public class AdNetwork {
    private Activity _targetActivity = null;
    private ViewGroup _locateViewGroup = null;
    private boolean _failedRetry = false;

    private boolean _readyInterstitial_imobile = false;
    private boolean _readyInterstitial_nend = false;
    private boolean _showInterstitialRequest = false;

    private boolean _showInterstitialFinishNend = false;

    public AdNetwork(Activity activity) {
        _targetActivity = activity;
    }

    public void appC_InitCutin() {
    }

    public void SetShowInterstitialRequest(boolean request) {
        _showInterstitialRequest = request;
    }

    public void SetShowInterstitialFinishNend(boolean fin) {
        _showInterstitialFinishNend = fin;
    }

    public void Initialize_AppCSimpleView(ViewGroup view) {
        try {
            view.removeAllViews();
        } catch (Exception ex) {
            view.removeAllViews();
        }
    }

    public void InitializeInterstitial() {
    }

    public void ShowInterstitial() {
        // The request flag is only cleared here; no ad is shown.
        if (_showInterstitialRequest) {
            _showInterstitialRequest = false;
        }
    }

    public boolean ShowInterstitialFinish_nend() {
        // One-shot flag: after SetShowInterstitialFinishNend(true), the first call returns true
        // and resets it, so later calls return false until the flag is set again.
        if (_showInterstitialFinishNend) {
            _showInterstitialFinishNend = false;
            return true;
        }
        return false;
    }

    public boolean ShowInterstitialFinish() {
        Common.IsInterstitial();
        return false;
    }

    public void InitializeBanner(ViewGroup adViewGroup) {
        _locateViewGroup = adViewGroup;
        // With Common's default weights of 1 and 1, about half the calls add a banner;
        // AD_ADPRESSO, like AD_None, falls through and adds nothing.
        switch (Common.isBannerAdNetworkType()) {
            case AD_adstir:
                InitializeAdBanner_adstir(_targetActivity, adViewGroup);
                break;
            case AD_None:
            default:
                break;
        }

    }

    private void InitializeAdBanner_adstir(Activity activity, ViewGroup adViewGroup) {
        AdstirMraidView adView = new AdstirMraidView(activity, "YOUR_ADSTIR_MEDIA_ID",
                1, AdstirMraidView.AdSize.Size320x50,
                30L);
        // A 320x50 banner view is appended, so calling this twice on the same group stacks two
        // banners.
        adViewGroup.addView(adView);
    }

    private void InitializeAdBanner_imobile(Activity activity, ViewGroup adViewGroup) {

    }

    private void InitializeAdBanner_nend(Activity activity, ViewGroup adViewGroup) {
    }

    private void InitializeAdBanner_appC(Activity activity, ViewGroup adViewGroup) {
        adViewGroup.removeAllViews();
    }

    public void destroy_AdNetwork() {
    }

    public void finishAppC() {
    }
}
