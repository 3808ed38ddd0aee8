/*
 * Receives the lifecycle callbacks of an AdMob ad view; each handler is an empty override, so
 * loading, failure, opening, closing and leaving the app trigger no action.
 */
package com.bririfen.google.garfieldsAdventures.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class GarfieldAdListener extends AdListener {
	
	private Context mContext;

	public GarfieldAdListener(Context context) {
		this.mContext = context;
	}

	@Override
	public void onAdLoaded() {
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		switch (errorCode) {
		}
	}

	@Override
	public void onAdOpened() {
	}

	@Override
	public void onAdClosed() {
	}

	@Override
	public void onAdLeftApplication() {
	}

}
