/*
 * Shows a fullscreen splash, then opens MainActivity in a fresh task. When ads are removed this
 * happens after 2 seconds; otherwise it follows an interstitial attempt. The ad path races a
 * 5-second timer against the ad load: whichever finishes first decides, and isTimedOut makes late
 * load callbacks do nothing. The outcome is recorded in AppManager.isAdShowed, and a non-null
 * mInterstitialAd marks an ad that has loaded but not yet been shown.
 */
package com.cyvevia.gpstoolkit;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.cyvevia.gpstoolkit.utilities.AppManager;

public class SplashActivity extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        if(AppManager.getInstance().isAdsRemoved){
            new Handler().postDelayed(() -> {openMainActivity();}, 2000);
        }else{
            loadAds();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If an ad loaded while no activity was visible, it is skipped on return and MainActivity
        // opens directly. Once an ad starts showing, the reference is already null, so the dismiss
        // callback does the navigation instead.
        if(mInterstitialAd != null){
            openMainActivity();
        }
    }

    private void openMainActivity(){
        // Cancelled here so that the timeout cannot open MainActivity a second time.
        if(timer != null){
            timer.cancel();
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        Intent openMainActivity = new Intent(SplashActivity.this, MainActivity.class);
        // Clearing the task keeps the splash out of the back stack.
        openMainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(openMainActivity);
    }

    private CountDownTimer timer;
    private boolean isTimedOut;
    private void loadAds(){
        // A single 5-second deadline; onTick does nothing, since the interval equals the duration.
        timer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                isTimedOut = true;
                AppManager.getInstance().isAdShowed = false;
                openMainActivity();
            }
        };
        timer.start();

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.ad_unit_id), adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The timeout has already opened MainActivity.
                if (isTimedOut)
                    return;
                mInterstitialAd = interstitialAd;
                // Shows the ad only while an activity is visible; otherwise it keeps the ad for
                // onResume and leaves the timer running.
                if(NVApplication.isAnyActivityVisible()){
                    showAd();
                    timer.cancel();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.i("NarKira", loadAdError.getMessage());
                if (isTimedOut)
                    return;
                mInterstitialAd = null;
                AppManager.getInstance().isAdShowed = false;
                openMainActivity();
            }
        });
    }

    private void showAd(){
        // Each outcome clears the ad. Dismissal records isAdShowed as true and a show failure
        // records false; both then continue to MainActivity.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                mInterstitialAd = null;
                AppManager.getInstance().isAdShowed = true;
                openMainActivity();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                mInterstitialAd = null;
                AppManager.getInstance().isAdShowed = false;
                openMainActivity();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Cleared as soon as the ad appears, so the onResume that follows dismissal does
                // not navigate as well.
                mInterstitialAd = null;
            }
        });

        mInterstitialAd.show(this);
    }
}
