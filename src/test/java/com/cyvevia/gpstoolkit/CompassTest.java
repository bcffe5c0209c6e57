/*
 * Robolectric tests of the compass tab with accelerometer and magnetometer readings injected by
 * hand: heading text and arrow rotation, true north via the geomagnetic field of a GPS fix, the
 * three coordinate formats, the refresh hold, the start-heading arc, the leveler bubble, and the
 * calibration panel. Sensors are added before MainActivity is built so the fragment finds them
 * when it registers.
 */
package com.cyvevia.gpstoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvevia.gpstoolkit.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private SensorManager sensors;
    private Sensor accel, magnet;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View page;

    private void launch() {
        TestDevice.grantLocation();
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Added before setup because registration looks up the default sensor of each type and
        // skips missing ones.
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(magnet);
        TestDevice.enableGps();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.btnCompass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page = TestDevice.tab(activity, CompassFragment.class).getView();
    }

    /** Device pointing `heading` degrees from magnetic north, right edge raised by ax > 0. */
    private void turn(double heading, float ax) {
        double a = Math.toRadians(heading);
        send(accel, ax, 0, 9.8f);
        // Gravity lies on z, so the horizontal magnetic part (−sin, cos) points north; heading 90
        // gives (−20, 0), north to the device's left, so it faces east.
        send(magnet, (float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40);
    }

    private void send(Sensor s, float... v) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build());
    }

    private void fix(double lat, double lng) {
        Location l = TestDevice.gpsFix(lat, lng);
        // Shown as " 87.3°" in the course field.
        l.setBearing(87.26f);
        TestDevice.send(l);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return page.findViewById(id).getVisibility();
    }

    private void pauseAndResume() {
        // Pausing and resuming checks the north choice is reapplied on resume.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when the north reference `id` is highlighted and the other one is grey. */
    private boolean highlighted(int id) {
        int other = id == R.id.txtTrue ? R.id.txtMagnetic : R.id.txtTrue;
        return ((TextView) page.findViewById(id)).getCurrentTextColor() == Color.WHITE
                && ((TextView) page.findViewById(other)).getCurrentTextColor() != Color.WHITE;
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headingTurnsArrowAndTrueNorthAddsDeclination() {
        launch();
        assertTrue(highlighted(R.id.txtMagnetic));
        turn(90, 0);
        assertEquals("90° E", text(R.id.txtHeading));
        // The arrow turns by −azimuth so the rose's north stays pointing north.
        assertEquals(-90f, page.findViewById(R.id.imgCompass).getRotation(), 0.5f);
        turn(225, 0);
        assertEquals("225° SW", text(R.id.txtHeading));

        fix(37.7749, -122.4194);
        // 350° magnetic plus San Francisco's declination (about +13°) passes north.
        float north = (350 + AppManager.getInstance().geomagneticField.getDeclination()) % 360;
        // The declination must be big enough that true and magnetic headings differ.
        assertNotEquals(350f, north, 1f);
        click(R.id.txtTrue);
        pauseAndResume();
        assertTrue(highlighted(R.id.txtTrue));
        // The fix above set geomagneticField, so with true north on the declination is added; 350
        // + about 13 passes 360 and wraps.
        turn(350, 0);
        assertEquals(-north, page.findViewById(R.id.imgCompass).getRotation(), 0.5f);
        assertEquals(Math.round(north) + "° N", text(R.id.txtHeading));
        click(R.id.txtMagnetic);
        pauseAndResume();
        assertTrue(highlighted(R.id.txtMagnetic));
    }

    @Test
    public void headingJustWestOfNorthRoundsTo0() {
        launch();
        // 359.7 rounds to 360, and the format's % 360 turns it into 0.
        turn(359.7, 0);
        assertEquals("0° N", text(R.id.txtHeading));
    }

    @Test
    public void degreeFormatsAndRefreshHold() {
        launch();
        fix(37.7749, -122.4194);
        // DMS drops the fraction of seconds: 0.7749 × 60 = 46.494′, 0.494 × 60 = 29.64″, shown as
        // 29; DMM and decimal use a sign instead of a hemisphere letter.
        assertEquals("37°46'29'' N", text(R.id.txtLat));
        assertEquals("122°25'9'' W", text(R.id.txtLng));
        assertEquals(" 87.3°", text(R.id.txtCourse));
        click(R.id.btnDegree2);
        assertEquals("37°46.495'", text(R.id.txtLat));
        assertEquals("-122°25.164'", text(R.id.txtLng));
        click(R.id.btnDegree3);
        assertEquals("37.774900°", text(R.id.txtLat));
        assertEquals("-122.419400°", text(R.id.txtLng));

        click(R.id.btnRefresh);
        // Refresh clears the fields and holds them; a fix 1.2 s later is still ignored, one at 1.4
        // s is shown.
        assertEquals("", text(R.id.txtLat));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        fix(10.5, 20.25);
        assertEquals("", text(R.id.txtLng));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        fix(10.5, 20.25);
        assertEquals("20.250000°", text(R.id.txtLng));
    }

    @Test
    public void headingArcAndLeveler() {
        launch();
        View bubble = page.findViewById(R.id.imgLeveler);
        turn(90, 0);
        float restX = bubble.getX();
        click(R.id.btnHeading);
        turn(315, 0);
        assertEquals(View.VISIBLE, shown(R.id.layStartHeading));
        assertEquals("90° E", text(R.id.txtStartHeading));
        View arc = page.findViewById(R.id.arcView);
        assertEquals(View.VISIBLE, arc.getVisibility());
        assertEquals(90f, (float) ReflectionHelpers.getField(arc, "startAngle"), 0.5f);
        // (315 − 90) % 360 = 225, +540 = 765, % 360 = 45, −180 = −135: the shorter way round,
        // counter-clockwise.
        assertEquals(-135f, (float) ReflectionHelpers.getField(arc, "sweepAngle"), 0.5f);
        click(R.id.btnHeading);
        assertEquals(View.GONE, shown(R.id.layStartHeading));
        assertEquals(View.GONE, arc.getVisibility());

        // Raising the right edge makes roll negative, and the bubble moves by −roll, so it goes
        // right.
        turn(315, 4f);
        assertTrue(bubble.getX() > restX + 1);
    }

    private void accuracy(int level) {
        // Accuracy changes are delivered by calling every registered listener directly.
        for (SensorEventListener l : shadowOf(sensors).getListeners())
            l.onAccuracyChanged(magnet, level);
    }

    @Test
    public void calibrationPanelShowsClosesAndStaysQuiet() {
        // Keeps the first LOW reading outside a 30 s quiet period counted from time 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        launch();
        accuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(View.VISIBLE, shown(R.id.layCalibration));
        click(R.id.btnCloseCalibration);
        assertEquals(View.GONE, shown(R.id.layCalibration));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        accuracy(SensorManager.SENSOR_STATUS_UNRELIABLE);
        // Closing starts a quiet period: a bad reading 29 s later is ignored, one at 31 s shows
        // the panel again.
        assertEquals(View.GONE, shown(R.id.layCalibration));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        accuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(View.VISIBLE, shown(R.id.layCalibration));
        // Back closes the panel; 31 s later LOW then HIGH leaves it hidden, so a good reading
        // closes it.
        activity.onBackPressed();
        assertEquals(View.GONE, shown(R.id.layCalibration));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        accuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        accuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(View.GONE, shown(R.id.layCalibration));

        SensorEventListener compass = (SensorEventListener) TestDevice.tab(activity, CompassFragment.class);
        controller.pause().stop().destroy();
        // The fragment itself is the sensor listener, and destroying the activity must unregister
        // it.
        assertFalse(shadowOf(sensors).hasListener(compass));
    }
}
