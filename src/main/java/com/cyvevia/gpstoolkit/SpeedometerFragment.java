/*
 * Shows live GPS speed on a dial image with a rotating needle, a speed readout, the trip's average
 * and maximum speed, and GPS accuracy, and sounds audio alerts when speed leaves a configured
 * low/high band. Location and unit-change events arrive as local broadcasts and flow through
 * update() into updateSpeed() and updateLabels(). Those methods read the shared AppManager
 * singleton for the current fix and for the bike/car and metric/imperial settings. Trip state
 * (previous point, distance, maximum speed) lives in the fragment and is cleared by refreshInfo().
 * The gauge is configured only after the first layout pass, because its diameter comes from the
 * measured dial image.
 */
package com.cyvevia.gpstoolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.cyvevia.gpstoolkit.utilities.AppManager;
import com.cyvevia.gpstoolkit.utilities.AudioManager;
import com.cyvevia.gpstoolkit.utilities.GaugeView;
import com.cyvevia.gpstoolkit.utilities.SpeedLimitView;
import com.cyvevia.gpstoolkit.utilities.UnitConverter;

import java.util.Locale;

public class SpeedometerFragment extends Fragment {

    private ImageView btnSpeedLimit, btnBike, btnCar, btnImperial, btnMetric;
    private View laySpeedometer;
    private ImageView imgSpeedometer;
    private GaugeView gaugeView;
    private TextView txtSpeed, txtAvgSpeed, txtMaxSpeed;
    private SpeedLimitView speedLimitView;


    /**
     * Trip totals: maxSpeed holds the highest fix speed in metres per second, and distanceInMeters
     * holds the summed distance between consecutive distinct fixes; refreshInfo() sets both back
     * to zero.
     */
    private double maxSpeed = 0, distanceInMeters = 0;
    private LatLng prevLatLng;
    /**
     * Needle angles in degrees at zero speed and at full scale; each unit/vehicle mode maps its
     * top speed onto 260 degrees above MIN_ANGLE.
     */
    public static final float MIN_ANGLE = 49.f, MAX_ANGLE = 310.f;
    /**
     * Top speed of each dial face in its own unit. With the scale factors in updateSpeed (1, 2.5,
     * 2 and 5 degrees per unit), each gives a 260-degree sweep, e.g. 104 km/h × 2.5 = 260.
     */
    private final int
            kCarMaxMPH = 130,
            kCarMaxKM = 260,
            kBikeMaxMPH = 52,
            kBikeMaxKM = 104;

    /**
     * Top speed of the dial face now shown, set by changeSpeedometerType(); the needle and both
     * limit markers are clamped to it.
     */
    private int currentMaxLimitedSpeed = 0;

    public SpeedometerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_speedometer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        connectViews(view);
        initListeners(view);
        changeSpeedometerType();

        speedLimitView.setSpeedometerFragment(this);

        btnBike.setSelected(AppManager.getInstance().isBike);
        btnCar.setSelected(!AppManager.getInstance().isBike);
        btnMetric.setSelected(AppManager.getInstance().isMetric);
        btnImperial.setSelected(!AppManager.getInstance().isMetric);

        // Widths and positions are zero before layout, so gauge sizing and panel placement wait
        // for the first global layout pass. The listener removes itself so that this block runs
        // once per view.
        gaugeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= 16) {
                    gaugeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    gaugeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                gaugeView.setDiameter(imgSpeedometer.getWidth());
                gaugeView.setPivotsToCenter();

                // Starts a new trip (cleared totals and a restarted clock) each time the view is
                // first laid out.
                refreshInfo();

                gaugeView.setAngleRange(MIN_ANGLE, MAX_ANGLE);
                gaugeView.setCurrentAngle(MIN_ANGLE);
                gaugeView.setLowCurrentAngle(MIN_ANGLE);
                gaugeView.setHighCurrentAngle(MIN_ANGLE);
                gaugeView.setAnimationTime(500, 500);
                updateSpeed();

                // Places the speed-limit panel 2 dp below the bottom of the speed-limit button,
                // offset by the dial container's Y. Its height then fills the root layout from
                // that point down.
                speedLimitView.setY(btnSpeedLimit.getY() + btnSpeedLimit.getHeight() + laySpeedometer.getY() + AppManager.getInstance().pxFromDp(2));
                speedLimitView.getLayoutParams().height = (int)(view.findViewById(R.id.rootLayout).getHeight() - speedLimitView.getY());


                speedLimitView.topLine.setXAndWidth(btnSpeedLimit.getX(), btnSpeedLimit.getWidth());
                
            }
        });

        // Both receivers stay registered until onDestroyView. The initial update() draws from
        // whatever fix AppManager already holds and returns early when there is none.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unitTypeChanged, new IntentFilter(NVApplication.UNIT_TYPE_CHANGED));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatedReceiver, new IntentFilter(NVApplication.LOCATION_UPDATED));
        update(AppManager.getInstance().currentLocation);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception from unregistering is printed and ignored, so view teardown continues.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unitTypeChanged);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdatedReceiver);
        }catch (Exception e){e.printStackTrace();}
    }

    private void connectViews(View view){
        btnSpeedLimit = view.findViewById(R.id.btnSpeedLimit);
        btnBike = view.findViewById(R.id.btnBike);
        btnCar = view.findViewById(R.id.btnCar);
        btnImperial = view.findViewById(R.id.btnImperial);
        btnMetric = view.findViewById(R.id.btnMetric);

        laySpeedometer = view.findViewById(R.id.laySpeedometer);
        imgSpeedometer = view.findViewById(R.id.imgSpeedometer);
        gaugeView = view.findViewById(R.id.gaugeView);
        txtSpeed = view.findViewById(R.id.txtSpeed);
        txtAvgSpeed = view.findViewById(R.id.txtAvgSpeed);
        txtMaxSpeed = view.findViewById(R.id.txtMaxSpeed);

        speedLimitView = view.findViewById(R.id.speedLimitView);
    }

    private void initListeners(View view){
        view.findViewById(R.id.btnRefresh).setOnClickListener(v -> {refreshInfo();});

        // The bike/car choice is applied directly here. Metric/imperial changes go out as
        // UNIT_TYPE_CHANGED and are applied in unitTypeChanged. Every button also sends SHOW_AD.
        btnBike.setOnClickListener(v -> {
            btnBike.setSelected(true);
            btnCar.setSelected(false);
            AppManager.getInstance().isBike = true;
            AppManager.getInstance().save();
            changeSpeedometerType();
            updateSpeed();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });
        btnCar.setOnClickListener(v -> {
            btnBike.setSelected(false);
            btnCar.setSelected(true);
            AppManager.getInstance().isBike = false;
            AppManager.getInstance().save();
            changeSpeedometerType();
            updateSpeed();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });
        btnMetric.setOnClickListener(v -> {
            AppManager.getInstance().isMetric = true;
            AppManager.getInstance().save();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.UNIT_TYPE_CHANGED));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });
        btnImperial.setOnClickListener(v -> {
            AppManager.getInstance().isMetric = false;
            AppManager.getInstance().save();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.UNIT_TYPE_CHANGED));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });

        // Toggles the panel's visibility; closeSpeedLimitView() can also hide it from outside.
        btnSpeedLimit.setOnClickListener(v -> {
            if(speedLimitView.getVisibility() == View.GONE){
                speedLimitView.setVisibility(View.VISIBLE);
            }else{
                speedLimitView.setVisibility(View.GONE);
            }
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });
    }

    /**
     * The next fix becomes a new starting point, distance and maximum speed return to zero, and
     * AppManager's trip clock restarts, so the average in updateLabels starts over.
     */
    private void refreshInfo(){
        prevLatLng = null;
        distanceInMeters = 0;
        maxSpeed = 0;
        AppManager.getInstance().releaseDate();
        AppManager.getInstance().startDate();
        updateLabels();
    }

    public int getCurrentMaxLimitedSpeed(){
        return currentMaxLimitedSpeed;
    }

    public void setEnableSpeedLimit(boolean isEnabled){
        btnSpeedLimit.setSelected(isEnabled);
    }

    /**
     * Alert band supplied through updateSpeedLimitInfo and checked on every updateSpeed(). The
     * limits are compared with the already converted speed, so they are read in the current
     * display unit.
     */
    private boolean isLowSpeedEnabled = false;
    private boolean isHighSpeedEnabled = false;
    private int lowSpeed = 0;
    private int highSpeed = 0;
    /**
     * Stores the band, shows or hides the two marker needles, and moves them to the new values.
     */
    public void updateSpeedLimitInfo(boolean isLowSpeedEnabled,
                                      boolean isHighSpeedEnabled,
                                      int lowSpeed,
                                      int highSpeed){

        this.isLowSpeedEnabled = isLowSpeedEnabled;
        this.isHighSpeedEnabled = isHighSpeedEnabled;
        this.lowSpeed = lowSpeed;
        this.highSpeed = highSpeed;

        gaugeView.setLowNeedleVisibility(isLowSpeedEnabled);
        gaugeView.setHighNeedleVisibility(isHighSpeedEnabled);

        setLowSpeed();
        setHighSpeed();
    }

    private void setLowSpeed(){
        // Uses the same scale as the main needle and is limited to the dial's top speed, but
        // starts from 50 degrees; e.g. a metric bike with lowSpeed 40 gives 50 + 2.5 × 40 = 150.
        int speed = lowSpeed > currentMaxLimitedSpeed ? currentMaxLimitedSpeed : lowSpeed;

        float angle;
        if(AppManager.getInstance().isMetric){
            angle = speed;
            angle = AppManager.getInstance().isBike ? (2.5f * angle) : angle;
        }else{
            angle = speed;
            angle = AppManager.getInstance().isBike ? (5 * angle) : (2 * angle);
        }

        angle = 50.f + angle;
        gaugeView.setLowCurrentAngle(angle);
    }
    /**
     * Works like setLowSpeed, for the high marker.
     */
    private void setHighSpeed(){
        int speed = highSpeed > currentMaxLimitedSpeed ? currentMaxLimitedSpeed : highSpeed;

        float angle;
        if(AppManager.getInstance().isMetric){
            angle = speed;
            angle = AppManager.getInstance().isBike ? (2.5f * angle) : angle;
        }else{
            angle = speed;
            angle = AppManager.getInstance().isBike ? (5 * angle) : (2 * angle);
        }

        angle = 50.f + angle;
        gaugeView.setHighCurrentAngle(angle);
    }


    /**
     * Reports whether the panel was visible and has now been hidden; it returns false when the
     * view is not yet bound or the panel is already gone.
     */
    public boolean closeSpeedLimitView(){
        if(speedLimitView != null && speedLimitView.getVisibility() == View.VISIBLE){
            speedLimitView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        gaugeView.enableAnimation();
    }

    private void changeSpeedometerType(){
        // Picks the top speed and dial image for the vehicle/unit pair, then repositions the limit
        // markers, because their angle scale depends on both settings.
        if(AppManager.getInstance().isBike){
            currentMaxLimitedSpeed = AppManager.getInstance().isMetric ? kBikeMaxKM : kBikeMaxMPH;
            imgSpeedometer.setImageResource(AppManager.getInstance().isMetric ? R.drawable.bike_kmh : R.drawable.bike_mph);
        }else{
            currentMaxLimitedSpeed = AppManager.getInstance().isMetric ? kCarMaxKM : kCarMaxMPH;
            imgSpeedometer.setImageResource(AppManager.getInstance().isMetric ? R.drawable.car_kmh : R.drawable.car_mph);
        }

        setLowSpeed();
        setHighSpeed();
    }

    private void update(Location location) {

        // Coordinates are read from AppManager.currentLocation, so the argument only guards
        // against null and supplies the speed.
        if(location == null) return;

        LatLng latLng = new LatLng(AppManager.getInstance().currentLocation.getLatitude(), AppManager.getInstance().currentLocation.getLongitude());

        // Distance is added only when the position has changed, and the anchor moves only then.
        // The first fix after a reset just becomes the anchor.
        if (prevLatLng != null) {
            if (prevLatLng.latitude != latLng.latitude || prevLatLng.longitude != latLng.longitude) {

                float[] results = new float[1];
                // Result in meters is written to results[0].
                Location.distanceBetween(AppManager.getInstance().currentLocation.getLatitude(),
                        AppManager.getInstance().currentLocation.getLongitude(),
                        prevLatLng.latitude,
                        prevLatLng.longitude,
                        results);
                distanceInMeters += results[0];

                prevLatLng = latLng;
            }
        } else {
            prevLatLng = latLng;
        }

        // maxSpeed stays in metres per second; it is converted only for display.
        if (maxSpeed < location.getSpeed()) {
            maxSpeed = location.getSpeed();
        }

        updateSpeed();
        updateLabels();
    }

    public double getDistanceInMeters(){
        return distanceInMeters;
    }

    private void updateLabels() {

        if(AppManager.getInstance().currentLocation == null){
            return;
        }

        // Average speed is trip distance divided by AppManager's elapsed hours, shown as 0 when no
        // time has elapsed; e.g. 15000 m over 0.5 h shows "30.0 KM/H".
        float elapsedHours = AppManager.getInstance().elapsedTimeHours();

        if (AppManager.getInstance().isMetric) {
            double meterToKm = UnitConverter.meterToKm(distanceInMeters);
            double d = elapsedHours != 0 ? meterToKm / elapsedHours : 0;
            txtAvgSpeed.setText(String.format(Locale.US, "%.1f KM/H",d ));
        } else {
            double meterToMiles = UnitConverter.meterToMiles(distanceInMeters);
            double d = elapsedHours != 0 ? meterToMiles / elapsedHours : 0;
            txtAvgSpeed.setText(String.format(Locale.US, "%.1f MPH", d));
        }

        // getAccuracy() is a radius in metres. It drives the gauge's accuracy level and its text,
        // and in imperial mode it is converted to feet before formatting.
        double meter = AppManager.getInstance().currentLocation.getAccuracy();
        gaugeView.setAccuracyLevel(UnitConverter.accuracyLevel(meter));

        if(AppManager.getInstance().isMetric){
            txtMaxSpeed.setText(String.format(Locale.US, "%.1f KM/H", UnitConverter.mpsToKmh(maxSpeed)));
            // Uses the singular unit only for exactly 1.
            if(meter == 1){
                gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f METER", meter));
            }else{
                gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f METERS", meter));
            }

        }else{
            txtMaxSpeed.setText(String.format(Locale.US, "%.1f MPH", UnitConverter.mpsToMph(maxSpeed)));
            meter = UnitConverter.meterToFeet(meter);
            if(meter == 1){
                gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f FOOT", meter));
            }else{
                gaugeView.setAccuracy(String.format(Locale.US, "ACCUR. +/-%.2f FEET", meter));
            }
        }
    }

    private void updateSpeed() {
        // Location.getSpeed() is in metres per second; with no fix the readout and needle show
        // zero.
        double speed = AppManager.getInstance().currentLocation != null ? AppManager.getInstance().currentLocation.getSpeed() : 0;

        double resultSpeed;
        if (AppManager.getInstance().isMetric) {
            resultSpeed = UnitConverter.mpsToKmh(speed);
        } else {
            resultSpeed = UnitConverter.mpsToMph(speed);
        }

        String unitText = AppManager.getInstance().isMetric ? "KM/H" : "MPH";
        SpannableString spannableString = new SpannableString(String.format(Locale.US, "%.1f%s", resultSpeed, unitText));
        // Shrinks the trailing unit to 62.5% of the text size; for "42.3KM/H" the span covers the
        // last four characters.
        spannableString.setSpan(new RelativeSizeSpan(0.625f), spannableString.length() - unitText.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtSpeed.setText(spannableString);

        double angle;
        // Clamped before the angle and the alert checks, so both stop at the dial's top speed;
        // e.g. an imperial car at 150 mph uses 130, giving 49 + 2 × 130 = 309 degrees.
        resultSpeed = resultSpeed > currentMaxLimitedSpeed ? currentMaxLimitedSpeed : resultSpeed;

        if(AppManager.getInstance().isMetric){
            angle = resultSpeed;
            angle = AppManager.getInstance().isBike ? (2.5 * angle) : angle;
        }else{
            angle = resultSpeed;
            angle = AppManager.getInstance().isBike ? (5 * angle) : (2 * angle);
        }

        angle = MIN_ANGLE + angle;

        gaugeView.setCurrentAngle((float) angle);

        // The low alert needs a nonzero speed, so standing still does not sound it. Otherwise the
        // alert is stopped first, and the high-limit check can then start it again.
        if(isLowSpeedEnabled && resultSpeed < lowSpeed && resultSpeed != 0){
            AudioManager.getInstance().playAlert();
        }else{
            AudioManager.getInstance().stopAlert();
            if(isHighSpeedEnabled && resultSpeed > highSpeed){
                AudioManager.getInstance().playAlert();
            }else{
                AudioManager.getInstance().stopAlert();
            }
        }
    }

    /**
     * Runs for this fragment's own unit buttons and for any other sender of the broadcast. It
     * refreshes the button states, dial face, needle and labels.
     */
    private BroadcastReceiver unitTypeChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            btnMetric.setSelected(AppManager.getInstance().isMetric);
            btnImperial.setSelected(!AppManager.getInstance().isMetric);
            changeSpeedometerType();
            updateSpeed();
            updateLabels();
        }
    };
    /**
     * Ignores the intent's contents and reads the fix from AppManager.
     */
    private BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(AppManager.getInstance().currentLocation);
        }
    };
}
