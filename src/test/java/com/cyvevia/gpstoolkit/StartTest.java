/*
 * Robolectric tests for the app's start and MainActivity's shell: the splash hand-off, the
 * four-tab pager and its buttons, back handling while the speed-limit panel is open, and settings
 * that must survive a restart. Location permission is granted before every test, and the tab and
 * button views are checked by their resource ids.
 */
package com.cyvevia.gpstoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cyvevia.gpstoolkit.utilities.AppManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Start, tabs and back, settings kept. Run alone, it is the app's start in its host:
 * SplashActivity goes on to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Tab buttons in pager order, so the index into this array is also the expected page position.
     */
    private static final int[] TABS = {R.id.btnLocation, R.id.btnSpeed, R.id.btnAltitude, R.id.btnCompass};

    @Before
    public void grantLocation() {
        TestDevice.grantLocation();
    }

    @Test
    public void splashOpensMainActivityWithFourTabsAndTheMapShown() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Idling lets the splash run its posted work and start MainActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.tabPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.btnLocation).isSelected());
        // The map tab's coordinate view is present, so the first page shown is the map.
        assertNotNull(main.findViewById(R.id.latDmsTextView));
    }

    @Test
    public void tabButtonsShowTheirPageWithOneButtonSelected() {
        MainActivity main = TestDevice.launchMain();
        ViewPager pager = main.findViewById(R.id.tabPager);
        int[] pageViews = {R.id.latDmsTextView, R.id.gaugeView, R.id.txtAlt, R.id.imgCompass};
        // Going down from the last page means the very first click leaves the default page 0, so
        // each click has to move the pager.
        for (int page = 3; page >= 0; page--) {
            main.findViewById(TABS[page]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertNotNull(main.findViewById(pageViews[page]));
            for (int other = 0; other < TABS.length; other++)
                assertEquals(other == page, main.findViewById(TABS[other]).isSelected());
        }
    }

    @Test
    public void backClosesTheOpenPanelFirstThenLeaves() {
        MainActivity main = TestDevice.launchMain();
        main.findViewById(R.id.btnSpeed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View speedLimitView = main.findViewById(R.id.speedLimitView);
        main.findViewById(R.id.btnSpeedLimit).performClick();
        // The panel opens on the click itself, with no looper idling needed.
        assertEquals(View.VISIBLE, speedLimitView.getVisibility());

        // The first back press only hides the panel and keeps the activity open.
        main.onBackPressed();
        assertEquals(View.GONE, speedLimitView.getVisibility());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unitsVehicleAndNorthAreKeptForTheNextStart() {
        MainActivity main = TestDevice.launchMain();
        main.findViewById(R.id.btnSpeed).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Lookups are scoped to the speedometer's root view, so the imperial and bike buttons are
        // the speedometer's own.
        View speedometer = main.findViewById(R.id.rootLayout);
        speedometer.findViewById(R.id.btnImperial).performClick();
        speedometer.findViewById(R.id.btnBike).performClick();
        main.findViewById(R.id.btnCompass).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.txtTrue).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Reloads AppManager from the application's stored settings before reading them, so the
        // checks cover what the next start would see.
        AppManager.load(RuntimeEnvironment.getApplication());
        AppManager settings = AppManager.getInstance();
        assertFalse(settings.isMetric);
        assertTrue(settings.isBike);
        assertTrue(settings.isTrueNorth);
    }
}
