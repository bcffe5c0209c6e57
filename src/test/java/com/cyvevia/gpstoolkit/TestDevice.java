/*
 * Static helpers drive a Robolectric device for the app's tests, reaching the emulated system
 * through shadows of the application and its LocationManager. Each step that can queue work idles
 * the main looper afterwards, so listeners registered with the LocationManager have run before the
 * test asserts.
 */
package com.cyvevia.gpstoolkit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Steps the tests share: location granted, GPS on, MainActivity started, fixes sent, tabs found. */
final class TestDevice {

    private TestDevice() {
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static ShadowLocationManager locationManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    static void enableGps() {
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs callbacks still queued on the main looper, such as the billing and map
        // stubs' posts, before the activity is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static Location gpsFix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Both clocks are set so the fix looks current. Left unset, both are zero and the fix
        // would date from the epoch.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static void send(Location l) {
        locationManager().simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment tab(MainActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        // When no attached fragment has the type, the test fails with the type's simple name as
        // its message.
        throw new AssertionError(type.getSimpleName());
    }
}
