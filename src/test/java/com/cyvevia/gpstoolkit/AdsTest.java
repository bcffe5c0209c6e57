/*
 * Robolectric tests of ads and the remove-ads purchase: the splash interstitial and its timeout,
 * the once-a-minute interstitial cap on MainActivity clicks, retry after a failed load, and
 * purchase results that are OK, cancelled, pending or already owned. Time is driven through
 * ShadowSystemClock and the main looper. An ad counts as shown when MainActivity's private
 * lastAdShown field changes across a click.
 */
package com.cyvevia.gpstoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cyvevia.gpstoolkit.utilities.AppManager;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void resetStandIns() {
        // These setters are static and outlive a test, so every test starts from a cancelled
        // purchase and no queued load failures.
        BillingClient.setNextPurchaseResult(BillingResponseCode.USER_CANCELED);
        InterstitialAd.failNextLoads(0);
    }

    private static void idle(int seconds) {
        // Runs main-looper tasks due within the span and moves the clock by it, so delayed retries
        // and timeouts fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** MainActivity with location granted, the clock well past the first minute. */
    private static MainActivity launch() {
        TestDevice.grantLocation();
        // lastAdShown starts at 0, so without this advance a clock under one minute would look
        // like an ad shown less than a minute ago.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);
        return a;
    }

    /** When MainActivity last showed an ad (its onAdShowedFullScreenContent), 0 before any. */
    private static long lastAd(MainActivity a) throws Exception {
        // Reflection ties the test to the field's name and long type.
        Field f = MainActivity.class.getDeclaredField("lastAdShown");
        f.setAccessible(true);
        return f.getLong(a);
    }

    private static boolean adOnClick(MainActivity a, View v) throws Exception {
        long before = lastAd(a);
        v.performClick();
        idle(1);
        // Compares with the value before the click, so an earlier ad does not count for this one.
        return lastAd(a) != before;
    }

    private static void assertOpensMain(Activity splash) {
        // getNextStartedActivity removes the intent it returns, so a later null shows MainActivity
        // was started only once.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashShowsAdThenOpensMainOnce() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(1);
        assertTrue(AppManager.getInstance().isAdShowed);
        assertOpensMain(splash);
        idle(10);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void adLoadedAfterTheTimeoutIsNotShownAndMainOpensOnce() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).create();
        // The 5 s pass before the load reports back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Activity splash = c.start().resume().visible().get();
        idle(1);
        // False means the ad that loaded after the timeout was dropped, not shown.
        assertFalse(AppManager.getInstance().isAdShowed);
        assertOpensMain(splash);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void interstitialsAtMostOncePerMinute() throws Exception {
        MainActivity a = launch();
        assertTrue(adOnClick(a, a.findViewById(R.id.btnSpeed)));
        // First ad at T, then T+1 after adOnClick's idle; this click lands at T+31 and is blocked,
        // the next at T+62 gets an ad.
        idle(30);
        assertFalse(adOnClick(a, a.findViewById(R.id.btnCompass)));
        idle(30);
        assertTrue(adOnClick(a, a.findViewById(R.id.btnAltitude)));

        a.findViewById(R.id.btnCompass).performClick();
        idle(61);
        // 61 s later a click on the compass tab's true-north label also counts toward the cap and
        // shows an ad.
        assertTrue(adOnClick(a, TestDevice.tab(a, CompassFragment.class).getView().findViewById(R.id.txtTrue)));
    }

    @Test
    public void failedAdLoadRetriedAfterFiveSeconds() throws Exception {
        // The first load fails, so the first click has nothing to show; 5 s later the retried load
        // has finished.
        InterstitialAd.failNextLoads(1);
        MainActivity a = launch();
        assertFalse(adOnClick(a, a.findViewById(R.id.btnSpeed)));
        idle(5);
        assertTrue(adOnClick(a, a.findViewById(R.id.btnAltitude)));
    }

    @Test
    public void removeAdsPurchaseIsSavedAndStopsAds() throws Exception {
        MainActivity a = launch();
        View remove = a.findViewById(R.id.btnRemoveAds);
        remove.performClick();
        idle(1);
        // A cancelled result shows this toast and leaves isAdsRemoved false.
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(AppManager.getInstance().isAdsRemoved);

        BillingClient.setNextPurchaseResult(BillingResponseCode.OK);
        remove.performClick();
        idle(1);
        assertTrue(AppManager.getInstance().isAdsRemoved);
        assertFalse(adOnClick(a, a.findViewById(R.id.btnSpeed)));

        // The next start: settings reloaded, the splash skips the ad and waits 2 s.
        AppManager.load(RuntimeEnvironment.getApplication());
        assertTrue(AppManager.getInstance().isAdsRemoved);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1.9 s is under the 2 s wait, so nothing has opened yet; one more second passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(1);
        assertOpensMain(splash);
        assertFalse(AppManager.getInstance().isAdShowed);
    }

    @Test
    public void pendingPurchaseLeavesAdsOnAndOwnedItemRestores() {
        MainActivity a = launch();
        View remove = a.findViewById(R.id.btnRemoveAds);
        // A pending purchase does not count as bought.
        BillingClient.setNextPurchaseResult(BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
        remove.performClick();
        idle(1);
        assertFalse(AppManager.getInstance().isAdsRemoved);

        BillingClient.setNextPurchaseResult(BillingResponseCode.ITEM_ALREADY_OWNED);
        remove.performClick();
        idle(1);
        assertTrue(AppManager.getInstance().isAdsRemoved);
        AppManager.load(RuntimeEnvironment.getApplication());
        // Reloading from saved settings shows the restored purchase was also saved.
        assertTrue(AppManager.getInstance().isAdsRemoved);
    }
}
