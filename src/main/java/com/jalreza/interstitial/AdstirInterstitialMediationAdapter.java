/*
 * Bridges the Google Mobile Ads custom-event interstitial interface to AdstirInterstitial.
 * requestInterstitialAd checks the context and the server parameter, builds and loads an
 * AdstirInterstitial, and registers this object as its load and click listener. The Adstir
 * callbacks are then translated into calls on the stored CustomEventInterstitialListener.
 * showInterstitial and the lifecycle methods act only on an interstitial created by a request that
 * passed validation; before that they do nothing.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AdstirInterstitialMediationAdapter implements AdstirInterstitialClickListener, AdstirInterstitialListener, CustomEventInterstitial {

	
	private Activity activity = null;
	/**
	 * Set only after the server parameter parses, so a failed request leaves it null and the later
	 * null checks skip all work.
	 */
	private AdstirInterstitial ai = null;
	private CustomEventInterstitialListener gadListener = null;
	
	@Override
	public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener , String serverParameter , MediationAdRequest mediationAdRequest , Bundle customEventExtra) {

		this.gadListener = listener;
		
		// The Adstir interstitial is built from an Activity, so a context that is not an Activity
		// fails the load with an internal error.
		try {
			this.activity = (android.app.Activity)context;
		} catch(ClassCastException ex) {
			com.jalreza.common.Log.e("ClassCastException android.content.Context to android.app.Activity");
			this.gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			return;
		}
		
		if( serverParameter == null ){
			com.jalreza.common.Log.e("Invalid AdMob Mediation parameter. Parameter is null.");
			this.gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			return;
		}else{
			// The parameter must be exactly two comma-separated parts, id then spot number: "x,7"
			// gives id "x" and spot 7, while "x" or "x,7,9" is an invalid request.
			String[] arr = serverParameter.split(",");
			if( arr.length != 2 ){
				com.jalreza.common.Log.e("Invalid AdMob Mediation Parameter. Parameter is wrong.");
				this.gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				return;
			}
			
			String eId = arr[0];
			String spotStr = arr[1];
			int spot = -1;
			try{
				spot = Integer.parseInt(spotStr);
			}catch( NumberFormatException ex ){
				com.jalreza.common.Log.e("Invalid AdMob Mediation Parameter.");
				this.gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				return;
			}
			
			// The static init takes an array of spots, so the single spot is wrapped before the
			// instance for that spot is created.
			int[] spots = new int[1];
			spots[0] = spot;
			com.jalreza.interstitial.AdstirInterstitial.init(this.activity, eId, spots);
			this.ai = new AdstirInterstitial( this.activity, eId, spot );
			// Both listeners are attached before load so the load result and later clicks reach
			// the mediation listener.
			this.ai.setAdstirInterstitialListener(this);
			this.ai.setAdstirInterstitialClickListener(this);
			
			Location loc = mediationAdRequest.getLocation();
			if( loc != null ){
				this.ai.setLocation(loc);
			}
			
			this.ai.load();
			
		}
		
	}

	
	@Override
	public void showInterstitial() {
		if( this.ai == null ) return;
		if( this.ai.canShow() == false ) return;
		
		ai.show();
	}

	@Override
	public void onDestroy() {
		if( this.ai != null ){
			this.ai.destroy();
		}
		
	}

	@Override
	public void onPause() {
		if( this.ai != null ){
			this.ai.pause();
		}
		
	}

	@Override
	public void onResume() {
		if( this.ai != null ){
			this.ai.resume();
		}
		
	}



	/**
	 * A single Adstir click is reported both as a click and as leaving the app.
	 */
	@Override
	public void onClick(int spot) {
		if( this.gadListener != null ){
			gadListener.onAdClicked();
			gadListener.onAdLeftApplication();
		}
		
	}

	@Override
	public void onFailed(int spot) {
		if( this.gadListener != null ){
			gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
		
	}

	@Override
	public void onLoad(int spot) {
		if( this.gadListener != null ){
			gadListener.onAdLoaded();
		}
		
	}



	@Override
	public void onClose(int spot) {
		
		if( this.gadListener != null ){
			gadListener.onAdClosed();
		}
		
	}



	@Override
	public void onFinished(int spot) {
		
	}



	@Override
	public void onStart(int spot) {
		if( this.gadListener != null ){
			gadListener.onAdOpened();
		}
		
	}



	/**
	 * A failed start is reported to the mediation listener as a close.
	 */
	@Override
	public void onStartFailed(int spot) {
		if( this.gadListener != null ){
			gadListener.onAdClosed();
		}
		
	}

}
