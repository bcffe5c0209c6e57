/*
 * Robolectric tests that drive MainActivity and PermissionsActivity along the location path: the
 * permission hand-off, fixes fed through the shadow LocationManager, and the settings resolution
 * when GPS is off. Most tests grant location permission, set provider states on the shared
 * ShadowLocationManager, launch, then push a fix and advance the main looper so the callbacks
 * posted there run. assertFixShown then checks that one fix in three places: AppManager's current
 * location and geomagnetic field, the speedometer text, and the compass coordinates.
 */
package com.cyvevia.gpstoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.cyvevia.gpstoolkit.utilities.AppManager;
import com.cyvevia.gpstoolkit.utilities.UnitConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private static final String[] PERMS =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Short aliases that keep the permission result arrays in the tests readable.
     */
    private static final int G = PackageManager.PERMISSION_GRANTED, D = PackageManager.PERMISSION_DENIED;

    private final ShadowLocationManager lm = TestDevice.locationManager();

    private static void idle() {
        // Advances the looper clock by a second rather than only running due work, so callbacks
        // posted with a delay of up to one second also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private ActivityController<MainActivity> launch(boolean gps) {
        TestDevice.grantLocation();
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // Network is switched off so that only the GPS flag decides whether providers count as on.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    private Location fix(double lat, double lng, float speed, double alt) {
        Location l = TestDevice.gpsFix(lat, lng);
        l.setSpeed(speed);
        l.setAltitude(alt);
        // A fixed 5 m accuracy, so every fix passes through with the same accuracy value.
        l.setAccuracy(5);
        lm.simulateLocation(l);
        idle();
        return l;
    }

    /** The next activity started by class, past permission and settings requests. */
    private static Intent started(Activity a) {
        // Permission and settings requests are started as intents with no component, so they are
        // skipped. The loop returns the first explicit activity intent, or null once nothing
        // started remains.
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && i.getComponent() == null);
        return i;
    }

    private static String text(MainActivity a, Class<?> tab, int id) {
        return ((TextView) TestDevice.tab(a, tab).getView().findViewById(id)).getText().toString();
    }

    private static void assertFixShown(MainActivity a, Location l, String speed) {
        AppManager m = AppManager.getInstance();
        assertEquals(l.getLatitude(), m.currentLocation.getLatitude(), 1e-9);
        assertEquals(l.getAltitude(), m.currentLocation.getAltitude(), 1e-9);
        // The expected field is built from the fix and the shadow clock. Declination is compared
        // to 0.01 degrees and strength to 1 nT.
        GeomagneticField here = new GeomagneticField((float) l.getLatitude(),
                (float) l.getLongitude(), (float) l.getAltitude(), ShadowSystem.currentTimeMillis());
        assertEquals(here.getDeclination(), m.geomagneticField.getDeclination(), 0.01);
        assertEquals(here.getFieldStrength(), m.geomagneticField.getFieldStrength(), 1);
        assertEquals(speed, text(a, SpeedometerFragment.class, R.id.txtSpeed));
        assertEquals(UnitConverter.convertLatitudeToDMS(l.getLatitude()),
                text(a, CompassFragment.class, R.id.txtLat));
        assertEquals(UnitConverter.convertLongitudeToDMS(l.getLongitude()),
                text(a, CompassFragment.class, R.id.txtLng));
    }

    @Test
    public void permissionsActivityOpensMainWhenGrantedAndClosesOtherwise() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without permission, MainActivity's first explicit start is PermissionsActivity, and
        // MainActivity finishes.
        Intent ask = started(main);
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Fine denied, and a request interrupted with no results: the app closes.
        for (int[] results : new int[][]{{D, G}, {}}) {
            // Each round builds a fresh PermissionsActivity from the same intent, so the outcome
            // of one round cannot leak into the next.
            Activity p = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
            p.onRequestPermissionsResult(0, PERMS, results);
            assertTrue(p.isFinishing());
            assertNull(started(p));
        }

        Activity p = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        // Both permissions are requested together, in the same order as PERMS.
        assertArrayEquals(PERMS, shadowOf(p).getLastRequestedPermission().requestedPermissions);
        // The grant is recorded before the results are delivered, so the MainActivity that follows
        // finds permission already held.
        TestDevice.grantLocation();
        p.onRequestPermissionsResult(0, PERMS, new int[]{G, G});
        assertTrue(p.isFinishing());
        Intent next = started(p);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // A MainActivity that stays open has not bounced back to the permission screen.
        assertFalse(again.isFinishing());
    }

    @Test
    public void fixesReachAppManagerSpeedometerAndCompass() {
        ActivityController<MainActivity> c = launch(true);
        MainActivity a = c.get();
        // 12.5 m/s × 3.6 = 45.0 km/h.
        assertFixShown(a, fix(48.8584, 2.2945, 12.5f, 35), "45.0KM/H");
        // Paused and resumed at once, before the removal's task has reported back.
        c.pause().resume();
        // 25 m/s × 3.6 = 90.0 km/h. The second fix is on the far side of the globe, so a match
        // shows that updates still arrive after the quick pause and resume.
        assertFixShown(a, fix(-33.8568, 151.2153, 25f, 1200), "90.0KM/H");
    }

    @Test
    public void providersOffStartResolutionAndAcceptedSettingsRestartUpdates() {
        ActivityController<MainActivity> c = launch(false);
        MainActivity a = c.get();
        // With GPS and network both off, MainActivity first launches a resolution under
        // REQUEST_CHECK_SETTINGS.
        assertEquals(MainActivity.REQUEST_CHECK_SETTINGS,
                shadowOf(a).getLastIntentSenderRequest().requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(a).getNextStartedActivity().getAction());

        // The settings screen covers the activity; the user turns GPS on and comes back.
        c.pause().stop();
        idle();
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The OK result is delivered while the activity is still stopped, before restart and
        // resume bring it back to the foreground.
        shadowOf(a).callOnActivityResult(MainActivity.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        c.restart().resume();
        idle();
        // 3 m/s × 3.6 = 10.8 km/h, shown only if location updates were requested again after the
        // settings round trip.
        assertFixShown(a, fix(40.6892, -74.0445, 3f, 10), "10.8KM/H");
    }
}
