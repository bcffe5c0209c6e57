/*
 * Robolectric tests for the map tab of MainActivity: the clock labels, speed/altitude/accuracy
 * from fixes, readouts for the camera centre (coordinates, scale bar, reverse-geocoded address),
 * the map buttons, sharing, and the location-services dialog. launch sets permissions and provider
 * states, makes AsyncTasks run inline, starts MainActivity and captures the GoogleMap once the
 * SupportMapFragment hands it over. Fixes go through the shadow LocationManager and camera moves
 * through animateCamera, with the fragment's shadow Geocoder preloaded with what the next lookup
 * returns. The Joda clock and default zone are process-wide, so they are restored after each test.
 */
package com.cyvevia.gpstoolkit;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cyvevia.gpstoolkit.utilities.GridView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager lm = TestDevice.locationManager();
    /**
     * Captured when the test instance is built, before any test overrides the default zone.
     */
    private final DateTimeZone zone = DateTimeZone.getDefault();
    private MainActivity activity;
    private MapFragment fragment;
    private GoogleMap map;

    @After
    public void resetJoda() {
        // Restores the system clock and the original zone, so a fixed provider or a +05:30 default
        // set here does not reach later tests.
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeZone.setDefault(zone);
    }

    private void launch(boolean gps, boolean network, String... permissions) {
        // With no permissions passed, nothing is granted;
        // fragmentRequestsFineLocationWithoutPermission relies on this.
        shadowOf(app).grantPermissions(permissions);
        lm.setProviderEnabled(GPS_PROVIDER, gps);
        lm.setProviderEnabled(NETWORK_PROVIDER, network);
        // Each AsyncTask runs on the thread that executes it, so reverse geocoding finishes within
        // the looper idling that follows a camera move.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = TestDevice.launchMain();
        fragment = (MapFragment) TestDevice.tab(activity, MapFragment.class);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        idle();
    }

    private void launch() {
        launch(true, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    private static void idle() {
        // Runs only the work already due. second() also moves the clock one second forward for
        // tickers and delayed posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void second() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        second();
    }

    private void fix(String provider, double lat, double lng, float speed, double alt, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(speed);
        l.setAltitude(alt);
        l.setAccuracy(accuracy);
        // Stamps the fix with the current elapsed-realtime clock, so its time matches the shadow
        // device clock.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        lm.simulateLocation(l);
        second();
    }

    private void moveTo(double lat, double lng, float zoom, Address... found) {
        // The geocoder is a private field of the fragment, reached by reflection. With no
        // addresses passed, the list is empty and the fragment shows its no-results text.
        shadowOf((Geocoder) ReflectionHelpers.getField(fragment, "geocoder")).setFromLocation(Arrays.asList(found));
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        // Idling lets the camera animation end and the fragment's listeners update the readouts
        // and start the lookup.
        idle();
    }

    private static Address address(String line, String admin, String locality, String country, String zip) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        a.setAdminArea(admin);
        a.setLocality(locality);
        a.setCountryName(country);
        a.setPostalCode(zip);
        return a;
    }

    @Test
    public void clockShowsLocalTimeUtcAndDateEachSecond() {
        // A +05:30 zone, so a half-hour offset pushes the local time past midnight before UTC gets
        // there.
        DateTimeZone.setDefault(DateTimeZone.forOffsetHoursMinutes(5, 30));
        long start = SystemClock.uptimeMillis();
        // 2024-03-09 23:59:59 UTC, following the looper clock
        DateTimeUtils.setCurrentMillisProvider(() -> 1710028799000L + SystemClock.uptimeMillis() - start);
        launch();
        // 23:59:59 UTC + 5:30 = 05:29:59 on the next day, which is why the date shows 10 March
        // while UTC is still on 9 March.
        assertEquals("05:29:59", text(R.id.localTimeTextView));
        assertEquals("23:59:59", text(R.id.gmtTimeTextView));
        assertEquals("10.03.2024", text(R.id.dateTextView));
        second();
        // One second later both clocks roll over: local time reaches 05:30:00 and UTC reaches
        // 00:00:00.
        assertEquals("05:30:00", text(R.id.localTimeTextView));
        assertEquals("00:00:00", text(R.id.gmtTimeTextView));
    }

    @Test
    public void fixesShowSpeedAltitudeAccuracyAndFirstCentresMap() {
        launch();
        fix(GPS_PROVIDER, 48.8584, 2.2945, 10f, 123.4, 5f);
        // 10 m/s × 3.6 = 36.0 km/h.
        assertEquals("36.0KMH", text(R.id.lblSpeed));
        assertEquals("123.4M", text(R.id.lblAlt));
        assertEquals("GPS ACCUR +/- 5.0M", text(R.id.accurTxt));
        // The first fix centres the camera on itself.
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(2.2945, map.getCameraPosition().target.longitude, 1e-9);

        click(R.id.btnImperial);
        fix(GPS_PROVIDER, 40.0, -3.0, 20f, 200, 8f);
        assertEquals("44.6MPH", text(R.id.lblSpeed));
        // In imperial, 200 m shows as 656.2 ft and 8 m accuracy as 26.2 ft. The camera keeps the
        // first fix's latitude, so later fixes do not recentre it.
        assertEquals("656.2F", text(R.id.lblAlt));
        assertEquals("GPS ACCUR +/- 26.2F", text(R.id.accurTxt));
        assertEquals(48.8584, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void cameraCentreShowsCoordinatesScaleAndAddress() {
        launch();
        moveTo(48.875, 2.3125, 16, address("1 Rue A", "IDF", "Paris", "France", "75007"));
        // 48.875° = 48° + 0.875 × 60 = 52.5', i.e. 52'30''. 2.3125° gives 0.3125 × 60 = 18.75',
        // i.e. 18'45''.
        assertEquals("48°52'30'' N", text(R.id.latDmsTextView));
        assertEquals("2°18'45'' E", text(R.id.lonDmsTextView));
        assertEquals("48.875000°", text(R.id.latDTextView));
        assertEquals("2.312500°", text(R.id.lonDTextView));
        assertEquals("48°52.5'", text(R.id.latDmTextView));
        assertEquals("2°18.75'", text(R.id.lonDmTextView));
        // The scale bar at zoom 16 here reads 100 m in metric units.
        assertEquals("100 m", text(R.id.txtDistance));
        assertEquals("1 Rue A, IDF, Paris, France, 75007", text(R.id.lblAddress));

        click(R.id.btnImperial);
        // No addresses are loaded, so the lookup comes back empty. Negative coordinates show as S
        // and W in DMS but keep their sign in the decimal and degree-minute labels.
        moveTo(-33.4375, -70.65625, 10);
        assertEquals("33°26'15'' S", text(R.id.latDmsTextView));
        assertEquals("70°39'22'' W", text(R.id.lonDmsTextView));
        assertEquals("-33.437500°", text(R.id.latDTextView));
        assertEquals("-33°26.25'", text(R.id.latDmTextView));
        assertEquals("5.08 miles", text(R.id.txtDistance));
        assertEquals("Sorry no results found", text(R.id.lblAddress));

        // With no active network, the internet message wins even though the geocoder has an
        // address ready.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        moveTo(48.8584, 2.2945, 16, address("1 Rue A", null, null, null, null));
        assertEquals("No Internet Connection", text(R.id.lblAddress));
    }

    @Test
    public void mapButtonsCentreCycleTypeToggleGridAndSlideAddress() {
        launch();
        fix(GPS_PROVIDER, 10.5, 20.5, 0f, 0, 3f);
        // Moving the camera away first means the button has to bring it back to the fix at 10.5,
        // 20.5.
        moveTo(0, 0, 3);
        click(R.id.myLocationButton);
        assertEquals(10.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(20.5, map.getCameraPosition().target.longitude, 1e-9);
        // The button also sets zoom 16.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        // The order the mode button steps through on successive presses, ending at normal.
        int[] types = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NORMAL};
        for (int type : types) {
            click(R.id.mapModeButton);
            assertEquals(type, map.getMapType());
        }

        GridView grid = fragment.getView().findViewById(R.id.gridView);
        click(R.id.gridButton);
        // The first press switches the grid to show only the target; the second press switches it
        // back.
        assertTrue(grid.getShowOnlyTarget());
        click(R.id.gridButton);
        assertFalse(grid.getShowOnlyTarget());

        View panel = fragment.getView().findViewById(R.id.layAddress);
        click(R.id.btnArrow);
        // The address panel slides between x = -40 and x = -258.
        assertEquals(-40f, panel.getX(), 0f);
        click(R.id.btnArrow);
        assertEquals(-258f, panel.getX(), 0f);
    }

    @Test
    public void shareAndSmsSendLinkToCameraCentre() {
        launch();
        moveTo(48.8584, -2.2945, 12);
        // Both coordinates use six decimals. The negative longitude keeps its sign in the link.
        String link = "http://www.google.com/maps/place/48.858400,-2.294500";
        // Cleared so that the next started activity read is the share chooser.
        shadowOf(app).clearNextStartedActivities();
        click(R.id.shareButton);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.smsButton);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(link, sms.getStringExtra("sms_body"));

        // Once activities are checked, starting an intent that nothing resolves fails, and the
        // fragment answers with a toast.
        shadowOf(app).checkActivities(true);
        click(R.id.smsButton);
        assertEquals("SMS application not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationServicesOffShowsDialogOpeningSettings() {
        // With both providers off, the fragment shows its enable-location dialog.
        launch(false, false, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please enable Location Services!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(app).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void fragmentRequestsFineLocationWithoutPermission() {
        launch(true, true);
        // Without any permission, the fragment asks for fine location alone.
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void scaleShowsKmAndFeetBranches() {
        launch();
        moveTo(0, 0, 10);
        // At zoom 10 on the equator the metric bar reads 9.79 km. In imperial at zoom 16 it
        // switches from miles to feet.
        assertEquals("9.79 km", text(R.id.txtDistance));
        click(R.id.btnImperial);
        moveTo(0, 0, 16);
        assertEquals("501 feet", text(R.id.txtDistance));
    }

    @Test
    public void addressSkipsUnnamedRoadAndEmptyParts() {
        launch();
        moveTo(1, 1, 12, address("Unnamed Road", "", "Lyon", null, "69001"));
        // "Unnamed Road", the empty admin area and the null country are dropped, and the remaining
        // parts are joined with ", ".
        assertEquals("Lyon, 69001", text(R.id.lblAddress));
        moveTo(2, 2, 12, address(null, null, "", null, null));
        // When every part is null or empty, the no-results text is shown, as for an empty list.
        assertEquals("Sorry no results found", text(R.id.lblAddress));
    }

    @Test
    public void networkAloneAvoidsDialogAndFeedsFixes() {
        launch(false, true, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // With only the network provider on, no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
        fix(NETWORK_PROVIDER, 10.5, 20.5, 1f, 0, 3f);
        // A network fix feeds the labels too: 1 m/s × 3.6 = 3.6 km/h. It also centres the map as
        // the first fix.
        assertEquals("3.6KMH", text(R.id.lblSpeed));
        assertEquals(10.5, map.getCameraPosition().target.latitude, 1e-9);
    }
}
