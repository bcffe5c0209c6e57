/*
 * Robolectric tests of the altitude tab and the shared unit setting: GPS fixes feed altitude,
 * accuracy and an air-density label, a barometer feeds pressure, and choosing imperial on one tab
 * changes every tab and survives reloading the settings.
 */
package com.cyvevia.gpstoolkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvevia.gpstoolkit.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AltitudeTest {
    private MainActivity activity;

    private void launch() {
        TestDevice.grantLocation();
        TestDevice.enableGps();
        activity = TestDevice.launchMain();
    }

    /**
     * MainActivity.class marks views that belong to the activity rather than to a tab fragment.
     */
    private View view(Class<?> tab, int id) {
        return tab == MainActivity.class ? activity.findViewById(id)
                : TestDevice.tab(activity, tab).getView().findViewById(id);
    }

    private void tap(Class<?> tab, int id) {
        view(tab, id).performClick();
        // Runs the posted work from the click so the tab switch or unit change has landed before
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double altitude, float accuracy) {
        TestDevice.send(location(altitude, accuracy));
    }

    private static Location location(double altitude, float accuracy) {
        Location l = TestDevice.gpsFix(45, 10);
        l.setAltitude(altitude);
        l.setAccuracy(accuracy);
        // 10 m/s, which the speed labels show as 22.3MPH in imperial.
        l.setSpeed(10);
        return l;
    }

    private String text(Class<?> tab, int id) {
        return ((TextView) view(tab, id)).getText().toString();
    }

    private String alt(int id) {
        return text(AltitudeFragment.class, id);
    }

    @Test
    public void fixesAndBarometerShowAltitudeAccuracyDensityAndPressure() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);
        launch();
        tap(MainActivity.class, R.id.btnAltitude);
        Location withVertical = location(120.5, 8);
        withVertical.setVerticalAccuracyMeters(15);
        TestDevice.send(withVertical);
        assertEquals("120.5 M", alt(R.id.txtAlt));
        assertEquals("8 M", alt(R.id.txtGPSAccuracy));
        assertEquals("15 M", alt(R.id.txtAltAccuracy));
        assertEquals("IN NORM", alt(R.id.txtDensity));
        fix(3300, 12);
        assertEquals("3300.0 M", alt(R.id.txtAlt));
        assertEquals("12 M", alt(R.id.txtGPSAccuracy));
        assertEquals("12 M", alt(R.id.txtAltAccuracy));
        // Density labels by altitude as asserted here: 120.5 m is IN NORM, 3300 m LOW, and 5500 m
        // VERY LOW in the last test.
        assertEquals("LOW", alt(R.id.txtDensity));

        float[] pressure = {1013.25f};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(barometer).setValues(pressure).setTimestamp(1).build(), barometer);
        assertEquals("1013.250 mbar", alt(R.id.txtBarPress));
        tap(AltitudeFragment.class, R.id.btnImperial);
        // A second reading is sent after the switch; 1013.25 mbar × 0.02953 ≈ 29.921 in.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(barometer).setValues(pressure).setTimestamp(2).build(), barometer);
        assertEquals("29.921 in", alt(R.id.txtBarPress));
    }

    @Test
    public void imperialOnOneTabTurnsEveryTabAndIsKeptAfterRestart() {
        launch();
        fix(50, 5);
        tap(MainActivity.class, R.id.btnSpeed);
        tap(SpeedometerFragment.class, R.id.btnImperial);
        assertEquals("22.3MPH", text(MapFragment.class, R.id.lblSpeed));
        assertEquals("164.0F", text(MapFragment.class, R.id.lblAlt));
        assertTrue(text(MapFragment.class, R.id.txtDistance).endsWith(" feet"));
        assertEquals("22.3MPH", text(SpeedometerFragment.class, R.id.txtSpeed));
        // 50 m × 3.28084 ≈ 164.04, shown as 164.0; the 5 m accuracy becomes 16 FT.
        assertEquals("164.0 FT", alt(R.id.txtAlt));
        assertEquals("16 FT", alt(R.id.txtGPSAccuracy));
        assertEquals("16 FT", alt(R.id.txtAltAccuracy));

        // Rebuilding AppManager from the saved settings stands for the next start, so imperial
        // must come from storage.
        AppManager.load(RuntimeEnvironment.getApplication());
        launch();
        fix(50, 5);
        assertTrue(view(MapFragment.class, R.id.btnImperial).isSelected());
        assertEquals("22.3MPH", text(MapFragment.class, R.id.lblSpeed));
        assertEquals("22.3MPH", text(SpeedometerFragment.class, R.id.txtSpeed));
        assertEquals("164.0 FT", alt(R.id.txtAlt));
    }

    @Test
    public void veryHighGroundAndAMissingBarometer() {
        launch();
        fix(5500, 5);
        assertEquals("VERY LOW", alt(R.id.txtDensity));
        // No barometer is added in this test, so both pressure views are hidden.
        assertEquals(View.GONE, view(AltitudeFragment.class, R.id.lblBarPress).getVisibility());
        assertEquals(View.GONE, view(AltitudeFragment.class, R.id.txtBarPress).getVisibility());
    }
}
