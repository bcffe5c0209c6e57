/*
 * Robolectric tests for the speedometer tab: the speed text and gauge needle, max and average
 * speed, the accuracy readout and dots, the car/bike dial, and the low/high limits picked on a
 * scrolling panel that drive the alert. Each test launches MainActivity with location granted and
 * GPS on, opens the speed tab and keeps its view in page. Gauge state and the alert flag are read
 * by reflection from GaugeView's fields and AudioManager's isPlaying. The expected needle angles
 * fit 49 degrees plus one per km/h, or plus two per mph, stopping at 309 on the bike dial.
 */
package com.cyvevia.gpstoolkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvevia.gpstoolkit.utilities.AppManager;
import com.cyvevia.gpstoolkit.utilities.AudioManager;
import com.cyvevia.gpstoolkit.utilities.GaugeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpeedometerTest {
    private MainActivity activity;
    private View page;

    private void launch() {
        TestDevice.grantLocation();
        TestDevice.enableGps();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnSpeed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page = TestDevice.tab(activity, SpeedometerFragment.class).getView();
    }

    private void fix(double lat, float speed, float accuracy) {
        // Longitude stays at 10, so consecutive fixes differ only by the latitude given.
        Location l = TestDevice.gpsFix(lat, 10);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        TestDevice.send(l);
    }

    private void tap(int id) {
        page.findViewById(id).performClick();
        // Idles a second so the click's animations and posted updates settle before anything is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private float gauge(String field) {
        return ReflectionHelpers.getField(page.findViewById(R.id.gaugeView), field);
    }

    private boolean alert() {
        return ReflectionHelpers.getField(AudioManager.getInstance(), "isPlaying");
    }

    private int dial() {
        // The dial is identified by the drawable resource its image was created from.
        return shadowOf(((ImageView) page.findViewById(R.id.imgSpeedometer)).getDrawable()).getCreatedFromResId();
    }

    /** Centres the row at this adapter position, as a fling settling there would. */
    private RecyclerView pick(int listId, int position) {
        RecyclerView list = page.findViewById(listId);
        list.smoothScrollToPosition(position);
        // Two seconds of looper time let the smooth scroll and its snap finish. The assertion
        // makes a scroll that has not settled fail here instead of in a later check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
        return list;
    }

    /** Picks low 30 and high 60 (car, km/h), toggles the switches and closes the panel. */
    private void setLimits(boolean low, boolean high) {
        tap(R.id.btnSpeedLimit);
        // The first row is a blank pad and values go up in steps of 5, so position p shows (p − 1)
        // × 5: position 7 is 30 and position 13 is 60.
        pick(R.id.recyclerViewLow, 7);
        pick(R.id.recyclerViewHigh, 13);
        if (low) tap(R.id.btnLowSpeedSwitch);
        if (high) tap(R.id.btnHighSpeedSwitch);
        tap(R.id.btnSpeedLimit);
    }

    @Test
    public void fixesShowSpeedNeedleMaxAverageAccuracyAndResetZeroesThem() {
        launch();
        // 12.5 m/s = 45 km/h, and 49 + 45 = 94 degrees.
        fix(45, 12.5f, 8);
        assertEquals("45.0KM/H", text(R.id.txtSpeed));
        assertEquals(94f, ((GaugeView) page.findViewById(R.id.gaugeView)).getCurrentAngle(), 0.01);
        assertEquals("ACCUR. +/-8.00 METERS", text(R.id.txtAccuracy));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        fix(45.2, 5f, 30);
        // 5 m/s = 18 km/h, giving 49 + 18 = 67 degrees.
        assertEquals("18.0KM/H", text(R.id.txtSpeed));
        assertEquals(67f, gauge("currentAngle"), 0.01);
        assertEquals("45.0 KM/H", text(R.id.txtMaxSpeed));
        // 0.2° of latitude is about 22.2 km, covered in the 30 minutes advanced, which gives the
        // expected 44.4 km/h.
        assertEquals("44.4 KM/H", text(R.id.txtAvgSpeed));
        assertEquals("ACCUR. +/-30.00 METERS", text(R.id.txtAccuracy));
        ViewGroup dots = page.findViewById(R.id.layGPSDots);
        for (int i = 0; i < 5; i++)
            assertEquals(i < 2, dots.getChildAt(i).isSelected());

        tap(R.id.btnRefresh);
        assertEquals("0.0 KM/H", text(R.id.txtMaxSpeed));
        assertEquals("0.0 KM/H", text(R.id.txtAvgSpeed));
    }

    @Test
    public void bikeAndCarSwitchDialAndCapAndAreKeptAfterRestart() {
        launch();
        fix(45, 40f, 8);
        assertEquals(R.drawable.car_kmh, dial());
        // 40 m/s = 144 km/h, and 49 + 144 = 193 degrees on the car dial.
        assertEquals(193f, gauge("currentAngle"), 0.01);
        tap(R.id.btnBike);
        assertEquals(R.drawable.bike_kmh, dial());
        // On the bike dial the needle stops at 309 degrees.
        assertEquals(309f, gauge("currentAngle"), 0.01);

        // Reloads the saved settings, as a fresh start would, so the relaunch shows that the bike
        // choice was stored.
        AppManager.load(RuntimeEnvironment.getApplication());
        launch();
        assertTrue(page.findViewById(R.id.btnBike).isSelected());
        assertEquals(R.drawable.bike_kmh, dial());
        tap(R.id.btnCar);
        assertEquals(R.drawable.car_kmh, dial());
    }

    @Test
    public void limitsPickedOnThePanelMoveNeedlesAndSoundTheAlert() {
        launch();
        tap(R.id.btnSpeedLimit);
        RecyclerView low = pick(R.id.recyclerViewLow, 7);
        // The values 0 to 260 in steps of 5 make 53 rows, plus 3 blank pads, for 56 in all.
        assertEquals(260 / 5 + 4, low.getAdapter().getItemCount());
        assertEquals("30 KM/H", text(R.id.speedLowTextView));
        pick(R.id.recyclerViewHigh, 13);
        assertEquals("60 KM/H", text(R.id.speedHighTextView));
        tap(R.id.btnLowSpeedSwitch);
        tap(R.id.btnHighSpeedSwitch);
        assertTrue(page.findViewById(R.id.btnSpeedLimit).isSelected());
        // Back closes the open limits panel rather than leaving the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, page.findViewById(R.id.speedLimitView).getVisibility());
        // The needles for the 30 and 60 km/h limits rest at 80 and 110 degrees.
        assertEquals(80f, gauge("lowPreviousAngle"), 0.01);
        assertEquals(110f, gauge("highPreviousAngle"), 0.01);
        assertEquals(1f, page.findViewById(R.id.lowNeedle).getAlpha(), 0);
        assertEquals(1f, page.findViewById(R.id.highNeedle).getAlpha(), 0);

        // 18 km/h is under the 30 limit and alerts. 45 km/h, between the limits, is silent. 72
        // km/h is over 60 and alerts again.
        fix(45, 5f, 8);
        assertTrue(alert());
        fix(45.001, 12.5f, 8);
        assertFalse(alert());
        fix(45.002, 20f, 8);
        assertTrue(alert());
    }

    @Test
    public void eachSwitchGuardsOnlyItsOwnLimitAndStandingStillIsSilent() {
        launch();
        setLimits(true, false);
        // With only the low switch on, the high needle is hidden.
        assertEquals(0f, page.findViewById(R.id.highNeedle).getAlpha(), 0);
        // A speed of zero stays silent even though it is below the low limit.
        fix(45, 0f, 8);
        assertFalse(alert());
        fix(45.001, 5f, 8);
        assertTrue(alert());
        fix(45.002, 25f, 8);
        assertFalse(alert());

        // The taps toggle the switches, so this turns the low switch off and the high switch on.
        // The limit button stays selected while any switch is on.
        setLimits(true, true);
        assertFalse(page.findViewById(R.id.btnLowSpeedSwitch).isSelected());
        assertTrue(page.findViewById(R.id.btnSpeedLimit).isSelected());
        // 18 km/h no longer alerts with low off, while 90 km/h is over 60 and does.
        fix(45.003, 5f, 8);
        assertFalse(alert());
        fix(45.004, 25f, 8);
        assertTrue(alert());

        tap(R.id.btnSpeedLimit);
        // With the high switch also off, no limit is active and the button is deselected.
        tap(R.id.btnHighSpeedSwitch);
        assertFalse(page.findViewById(R.id.btnSpeedLimit).isSelected());
    }

    @Test
    public void needlesAndPickerListsStopAtTheCapOfEachUnit() {
        launch();
        setLimits(false, true);
        tap(R.id.btnImperial);
        fix(45, 40f, 8);
        // 40 m/s shows as 89.2 mph, and the car needle turns two degrees per mph.
        assertEquals("89.2MPH", text(R.id.txtSpeed));
        assertEquals(49f + 2 * 89.2f, gauge("currentAngle"), 0.01);
        assertEquals(170f, gauge("highPreviousAngle"), 0.01);
        tap(R.id.btnBike);
        assertEquals(R.drawable.bike_mph, dial());
        assertEquals(309f, gauge("currentAngle"), 0.01);
        // Switching to the bike dial caps the speed needle at 309 and the high-limit needle at
        // 310.
        assertEquals(310f, gauge("highPreviousAngle"), 0.01);

        tap(R.id.btnSpeedLimit);
        // Position 11 shows (11 − 1) × 5 = 50, the top of the mph list. That list has 11 values
        // plus 3 pads, 14 rows in all.
        RecyclerView high = pick(R.id.recyclerViewHigh, 52 / 5 + 1);
        assertEquals(52 / 5 + 4, high.getAdapter().getItemCount());
        assertEquals("50 MPH", text(R.id.speedHighTextView));
        int last = high.getChildCount() - 1;
        // The last two visible rows are blank pads, so 50 sits two rows above the end.
        assertEquals("", ((TextView) high.getChildAt(last)).getText().toString());
        assertEquals("50", ((TextView) high.getChildAt(last - 2)).getText().toString());
    }
}
