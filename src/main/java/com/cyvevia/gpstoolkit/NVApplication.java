/*
 * Sets up process-wide state at start: it zeroes the resumed-activity counter, builds the
 * AppManager singleton from the saved settings, then registers itself for lifecycle callbacks so
 * the counter follows every activity's resume and pause. The broadcast action strings are only
 * constants here; no code in this class sends or receives them.
 */
package com.cyvevia.gpstoolkit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.cyvevia.gpstoolkit.utilities.AppManager;

/**
 * Loads the saved settings at start, names the local broadcasts the tabs share, and tracks whether
 * one of the app's activities is in the foreground.
 */
public class NVApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static final String LOCATION_UPDATED = "com.cyvevia.gpstoolkit.LOCATION_UPDATED";
    public static final String UNIT_TYPE_CHANGED = "com.cyvevia.gpstoolkit.UNIT_TYPE_CHANGED";
    public static final String SHOW_AD = "com.cyvevia.gpstoolkit.SHOW_AD";

    /**
     * Static so isAnyActivityVisible works without the Application object; +1 per resume and −1
     * per pause, so it is 0 once every activity has paused.
     */
    private static int resumedActivities;

    public static boolean isAnyActivityVisible() {
        return resumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resumedActivities = 0;
        // Runs before any activity's onCreate, so screens calling AppManager.getInstance() get a
        // loaded instance rather than null.
        AppManager.load(this);
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
