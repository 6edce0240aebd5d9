/*
 * Decides by a random draw whether to show a rating dialog, an interstitial ad or a banner ad, and
 * loads the ads with Google Mobile Ads requests. Each maybe method draws from new
 * Random().nextInt(randomNum), so randomNum must be positive; a draw of 1 triggers the action, a 1
 * in randomNum chance. Interstitials are built afresh on each call, and banners stay hidden until
 * their listener makes them visible.
 */
package com.talvovan.speedmeter.speedtest4g.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.talvovan.speedmeter.speedtest4g.R;
import com.talvovan.speedmeter.speedtest4g.Utils.AppController;
import com.talvovan.speedmeter.speedtest4g.Utils.RatingDialog;

import java.util.Random;

public class AdManager {

    private Context context;
    private final RatingDialog ratingDialog;
    private boolean ratingShown = false;

    public AdManager(Context context) {
        this.context = context;
        ratingDialog = new RatingDialog(context);
    }

    public void maybeShowRatingInterstitial(int randomNum) {
        // With randomNum 5 the draw is 0 to 4 and the dialog is offered one time in five; with
        // randomNum 1 the draw is always 0, so it is never offered.
        int ratingDialogRandom = new Random().nextInt(randomNum);
        Log.d("LoadAds", "ratingDialogRandom: " + ratingDialogRandom);
        if (ratingDialogRandom == 1) {
            // Skipped whenever AppController reports the rate-us dialog as already opened.
            if (!AppController.hasRateUsDialogBeenOpened()) {
                ratingDialog.showRatingDialog();
            }
        }
    }

    public void showInterstitial() {
        try {
            final InterstitialAd interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(context.getResources().getString(R.string.intersial_id));
            interstitial.loadAd(new AdRequest.Builder().build());
            interstitial.setAdListener(new InterstitialListener(context) {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (interstitial.isLoaded())
                        interstitial.show();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }
            });
        } catch (Exception e) {
            // Do nothing
        }
    }

    public void maybeShowInterstitial(int randomNum) {
        int ads = new Random().nextInt(randomNum);
        Log.d("Advert random", "Ads num :- " + ads);
        // randomNum 1 is special-cased to always show, since nextInt(1) can only return 0 and
        // would never match the draw of 1.
        if (randomNum == 1) {
            showInterstitial();
        } else if (ads == 1) {
            showInterstitial();
        }
    }

    public void maybeShowBanner(final AdView banner, int randomNum) {
        int ads = new Random().nextInt(randomNum);
        Log.d("Advert random", "Ads num Banner :- " + ads);
        if (randomNum == 1) {
            loadBanner(banner);
        } else if (ads == 1) {
            loadBanner(banner);
        }
    }

    public void loadBanner(final AdView banner) {
        banner.loadAd(new AdRequest.Builder().build());
        // The banner is hidden right after the request starts, and only the listener's onAdLoaded override
        // makes it visible.
        banner.setVisibility(View.GONE);
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                banner.setVisibility(View.VISIBLE);
            }
        });
    }
}
