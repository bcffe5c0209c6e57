// Stand-in for the ad network's interstitial SDK; these machines lack that service.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
