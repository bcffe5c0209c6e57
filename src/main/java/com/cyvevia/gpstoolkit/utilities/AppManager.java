package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.SystemClock;

/**
 * State every screen reads. NVApplication loads it from the saved settings at start, and save()
 * keeps units, bike/car, the north reference and the ads purchase for the next start.
 */
public class AppManager {
    private static final String PREFS_NAME = "settings";
    private static AppManager instance;

    public boolean isMetric;
    public boolean isBike;
    public boolean isTrueNorth;
    public boolean isAdsRemoved;
    public boolean isAdShowed;
    /**
     * Coordinate format of the compass tab: 0 DMS, 1 DMM, 2 decimal degrees.
     */
    public int coordType = 0;
    public Location currentLocation;
    public GeomagneticField geomagneticField;

    private final Context context;
    /**
     * Start of the speedometer session in elapsed-realtime milliseconds, 0 while released.
     */
    private long startTime;

    public static AppManager getInstance() {
        return instance;
    }

    public static void load(Context context) {
        instance = new AppManager(context.getApplicationContext());
    }

    private AppManager(Context context) {
        this.context = context;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isMetric = preferences.getBoolean("isMetric", true);
        isBike = preferences.getBoolean("isBike", false);
        isTrueNorth = preferences.getBoolean("isTrueNorth", false);
        isAdsRemoved = preferences.getBoolean("isAdsRemoved", false);
    }

    public void save() {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("isMetric", isMetric)
                .putBoolean("isBike", isBike)
                .putBoolean("isTrueNorth", isTrueNorth)
                .putBoolean("isAdsRemoved", isAdsRemoved)
                .apply();
    }

    public float pxFromDp(float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void startDate() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void releaseDate() {
        startTime = 0;
    }

    public float elapsedTimeHours() {
        if (startTime == 0)
            return 0;
        return (SystemClock.elapsedRealtime() - startTime) / 3600000f;
    }
}
