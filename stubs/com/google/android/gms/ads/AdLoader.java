/*
 * Part of the Google Mobile Ads stand-in: how every load of a banner or an interstitial ends here.
 * No ad server is reachable, so the load reports "no fill" on the main looper to whichever listener
 * is set by then.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoader {
    AdListener listener;

    void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
