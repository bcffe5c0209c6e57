/*
 * Loads typefaces by file name from the app's assets/fonts folder and keeps each one in a shared
 * static cache, so a font is built once and then reused. An empty or null name returns null. A
 * load failure is logged and returns null without caching anything, so a later call tries the load
 * again.
 */
package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class Typefaces {
    private static final String TAG = "Info";
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context context, String name) {
        if (name == null || name.length() == 0) return null;

        // Locks the cache so the contains check and the put happen as one step, and two threads
        // cannot both build the same font.
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
                    cache.put(name, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + name + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(name);
        }
    }
}
