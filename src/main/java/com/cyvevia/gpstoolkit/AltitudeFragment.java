/*
 * Shows the device's altitude, the fix's horizontal and vertical accuracy, a coarse air-density
 * label and, where a pressure sensor exists, barometric pressure, in metric or imperial units.
 * Location values come from the shared AppManager fix. update() redraws them when the view is
 * created, when a location broadcast arrives and when a unit-change broadcast arrives. Pressure is
 * written only from the sensor callback. The metric and imperial buttons write the shared isMetric
 * flag, save it and broadcast the change. This fragment's own receiver then reselects the buttons
 * and redraws.
 */
package com.cyvevia.gpstoolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvevia.gpstoolkit.utilities.AppManager;
import com.cyvevia.gpstoolkit.utilities.UnitConverter;

import java.util.Locale;

public class AltitudeFragment extends Fragment implements SensorEventListener {

    /**
     * Bound by connectViews() before any listener or receiver is registered, because every later
     * callback writes into these views.
     */
    private TextView txtGPSAccuracy, txtAltAccuracy, txtAlt, txtBarPress, txtDensity;
    private SensorManager mSensorManager;
    private ImageView btnMetric, btnImperial;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_altitude, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        connectViews(view);
        initListeners();
        
        // Exactly one button is shown as selected, mirroring the stored unit flag.
        btnMetric.setSelected(AppManager.getInstance().isMetric);
        btnImperial.setSelected(!AppManager.getInstance().isMetric);

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor manager or a pressure sensor, the pressure label and value are hidden,
        // so the sensor callback never needs a view to fill.
        if(mSensorManager!=null) {
            Sensor barometer = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (barometer != null)
                mSensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_UI);
            else {
                view.findViewById(R.id.lblBarPress).setVisibility(View.GONE);
                txtBarPress.setVisibility(View.GONE);
            }
        }
        else {
            view.findViewById(R.id.lblBarPress).setVisibility(View.GONE);
            txtBarPress.setVisibility(View.GONE);
        }

        // Registered per view lifetime and removed in onDestroyView(), so the receivers never call
        // update() on views that were torn down.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unitTypeChanged, new IntentFilter(NVApplication.UNIT_TYPE_CHANGED));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatedReceiver, new IntentFilter(NVApplication.LOCATION_UPDATED));
        // Draws the last known fix at once instead of leaving the fields empty until the next
        // location broadcast.
        update(AppManager.getInstance().currentLocation);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops pressure events, which write into txtBarPress, once the view is gone.
        if(mSensorManager!=null)
            mSensorManager.unregisterListener(this);
        // A failure while unregistering is only printed, so teardown of the view still completes.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unitTypeChanged);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdatedReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connectViews(View rootView) {
        txtGPSAccuracy = rootView.findViewById(R.id.txtGPSAccuracy);
        txtAltAccuracy = rootView.findViewById(R.id.txtAltAccuracy);
        txtAlt = rootView.findViewById(R.id.txtAlt);
        txtBarPress = rootView.findViewById(R.id.txtBarPress);
        txtDensity = rootView.findViewById(R.id.txtDensity);
        btnImperial = rootView.findViewById(R.id.btnImperial);
        btnMetric = rootView.findViewById(R.id.btnMetric);
    }

    private void initListeners() {
        // Each button persists the choice and broadcasts UNIT_TYPE_CHANGED; the redraw happens in
        // unitTypeChanged rather than here, so other listeners to that broadcast update the same
        // way.
        btnMetric.setOnClickListener((View v) -> {
            AppManager.getInstance().isMetric = true;
            AppManager.getInstance().save();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.UNIT_TYPE_CHANGED));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });
        btnImperial.setOnClickListener((View v) -> {
            AppManager.getInstance().isMetric = false;
            AppManager.getInstance().save();
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.UNIT_TYPE_CHANGED));
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        });
    }

    private void update(Location loc) {
        // With no fix yet, the fields keep whatever they showed before.
        if(loc == null)
            return;
        double gpsAccuracy = loc.getAccuracy();
        double altitude = loc.getAltitude();
        // A fix without a vertical accuracy shows its horizontal one.
        double altitudeAccuracy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasVerticalAccuracy()
                ? loc.getVerticalAccuracyMeters() : gpsAccuracy;
        // Metric example: altitude 123.46 gives "123.5 M", and accuracy 4.6 gives "5 M".
        if(AppManager.getInstance().isMetric) {
            String strAlt = String.format(Locale.US, "%.1f M", altitude);
            SpannableString ss1 = new SpannableString(strAlt);
            // The span starts at length - 1, so only the trailing "M" is shrunk; the number keeps
            // full size.
            ss1.setSpan(new RelativeSizeSpan(0.61f), ss1.length() - 1, ss1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAlt.setText(ss1);

            String strGpsAccuracy = String.format(Locale.US, "%.0f M", gpsAccuracy);
            SpannableString ss2 = new SpannableString(strGpsAccuracy);
            ss2.setSpan(new RelativeSizeSpan(0.72f), ss2.length() - 1, ss2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The unit letter is also drawn in a fixed colour, separate from the digits.
            int gpsUnitColor = Color.parseColor("#bcbcbc");
            ss2.setSpan(new ForegroundColorSpan(gpsUnitColor), ss2.length() - 1,
                    ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtGPSAccuracy.setText(ss2);


            String strAltitudeAccuracy = String.format(Locale.US, "%.0f M", altitudeAccuracy);
            SpannableString ss3 = new SpannableString(strAltitudeAccuracy);
            ss3.setSpan(new RelativeSizeSpan(0.72f), ss3.length() - 1, ss3.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int altitudeUnitColor = Color.parseColor("#bcbcbc");
            ss3.setSpan(new ForegroundColorSpan(altitudeUnitColor), ss3.length() - 1,
                    ss3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltAccuracy.setText(ss3);
        }
        else {
            // Values are converted from metres to feet, and the spans start at length - 2 so that
            // both letters of "FT" are styled.
            String strAlt = String.format(Locale.US, "%.1f FT", UnitConverter.meterToFeet(altitude));
            SpannableString ss1 = new SpannableString(strAlt);
            ss1.setSpan(new RelativeSizeSpan(0.61f), ss1.length() - 2, ss1.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAlt.setText(ss1);

            String strGpsAccuracy = String.format(Locale.US, "%.0f FT", UnitConverter.meterToFeet(gpsAccuracy));
            SpannableString ss2 = new SpannableString(strGpsAccuracy);
            ss2.setSpan(new RelativeSizeSpan(0.72f), ss2.length() - 2, ss2.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int gpsUnitColor = Color.parseColor("#bcbcbc");
            ss2.setSpan(new ForegroundColorSpan(gpsUnitColor), ss2.length() - 2,
                    ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtGPSAccuracy.setText(ss2);

            String strAltitudeAccuracy = String.format(Locale.US, "%.0f FT",
                    UnitConverter.meterToFeet(altitudeAccuracy));

            SpannableString ss3 = new SpannableString(strAltitudeAccuracy);
            ss3.setSpan(new RelativeSizeSpan(0.72f), ss3.length() - 2, ss3.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int altitudeUnitColor = Color.parseColor("#bcbcbc");
            ss3.setSpan(new ForegroundColorSpan(altitudeUnitColor), ss3.length() - 2,
                    ss3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtAltAccuracy.setText(ss3);

        }

        // Thresholds compare the raw altitude in metres, whatever unit is shown: 3299 m gives "IN
        // NORM", 4000 m gives "LOW", and 5500 m or more gives "VERY LOW".
        String strAirDensity = "IN NORM";
        if(altitude >= 5500) {
            strAirDensity = "VERY LOW";
        }
        else if(altitude >= 3300) {
            strAirDensity = "LOW";
        }
        txtDensity.setText(strAirDensity);
    }
    
    /**
     * Runs on every unit-change broadcast, including those sent by this fragment's buttons, and
     * refreshes both button states and the location fields.
     */
    private BroadcastReceiver unitTypeChanged = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            btnMetric.setSelected(AppManager.getInstance().isMetric);
            btnImperial.setSelected(!AppManager.getInstance().isMetric);
            update(AppManager.getInstance().currentLocation);
        }
    };
    
    /**
     * Redraws from the shared current location; the intent's own contents are not read.
     */
    private BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            update(AppManager.getInstance().currentLocation);
        }
    };

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] of a pressure event is in hectopascals, which equal millibars; in imperial
        // mode it is converted to inches of mercury.
        if(event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            String strPressure;
            String unit;
            if(AppManager.getInstance().isMetric) {
                strPressure = String.format(Locale.US, "%.3f", event.values[0]);
                unit = " mbar";
            }
            else {
                strPressure = String.format(Locale.US, "%.3f", UnitConverter.millibarsToInchesOfMercury(event.values[0]));
                unit = " in";
            }

            SpannableString ss = new SpannableString(strPressure + unit);
            // The span covers only the unit suffix: 1013.25 gives "1013.250 mbar", where the
            // digits fill indexes 0–7 and the span runs from 8 to 13 over " mbar".
            ss.setSpan(new RelativeSizeSpan(0.764f), strPressure.length(),
                    strPressure.length()+unit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            txtBarPress.setText(ss);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
