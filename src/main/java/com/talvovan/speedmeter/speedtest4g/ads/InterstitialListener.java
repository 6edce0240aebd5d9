/*
 * Serves as the base for interstitial listeners such as the one built in
 * AdManager.showInterstitial. Those listeners override callbacks and call super first, so they add
 * only their own behaviour.
 */
package com.talvovan.speedmeter.speedtest4g.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * Ad listener for interstitial ads whose callbacks do nothing by themselves.
 */
public class InterstitialListener extends AdListener {

    private Context context;

    public InterstitialListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Every error code takes the default branch and returns.
        switch (errorCode) {
            default:
                return;
        }
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onAdLeftApplication() {

    }
}
