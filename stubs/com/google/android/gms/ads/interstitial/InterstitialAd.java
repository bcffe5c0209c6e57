// Stand-in for the ad network's interstitial SDK; these machines lack that service.
// Every load succeeds unless a test calls failNextLoads; show reports the ad shown and at once
// dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private static int failingLoads;
    private FullScreenContentCallback callback;

    private InterstitialAd() {
    }

    /** Test hook: the next count loads fail with no fill. */
    public static void failNextLoads(int count) {
        failingLoads = count;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback loadCallback) {
        boolean fail = failingLoads > 0;
        if (fail) {
            failingLoads--;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) {
                loadCallback.onAdFailedToLoad(new LoadAdError("No fill"));
            } else {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        }
    }
}
