/*
 * Runs the compass tab: a compass widget, the current coordinates and course, a true/magnetic
 * north toggle and a calibration prompt. onViewCreated looks up the views, hands them to a
 * CompassMagnetic, listens for the local location broadcast and registers for magnetic-field
 * sensor events. onResume and onPause start and stop the compass. Location, coordinate format and
 * north choice are read from the shared AppManager singleton, where MainActivity stores each new
 * fix before broadcasting. Sensor events are used only for accuracy changes, which show or hide
 * the calibration panel.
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
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvevia.gpstoolkit.utilities.AppManager;
import com.cyvevia.gpstoolkit.utilities.ArcView;
import com.cyvevia.gpstoolkit.utilities.CompassMagnetic;
import com.cyvevia.gpstoolkit.utilities.CustomTypefaceSpan;
import com.cyvevia.gpstoolkit.utilities.Typefaces;
import com.cyvevia.gpstoolkit.utilities.UnitConverter;

import java.util.Locale;

public class CompassFragment extends Fragment implements SensorEventListener  {
    private TextView txtMagnetic, txtTrue, txtHeading;
    private TextView txtLat, txtLng, txtCourse, txtStartHeading;
    private TextView btnDegree1, btnDegree2, btnDegree3;
    private ImageView imgCompass, btnHeading;
    private ArcView arcView;
    private CompassMagnetic compass;
    private View layCalibration, layStartHeading;
    private ImageView imgLevelerBG, imgLeveler;
    private SensorManager mSensorManager;
    /**
     * Minimum time after the calibration panel is closed before a poor-accuracy report may show it
     * again.
     */
    private static final int CALIBRATION_CHECK_DELAY = 30000;//30 seconds
    /**
     * Starting at 0 makes the elapsed time huge, so the first poor-accuracy report shows the panel
     * at once.
     */
    private long calibrationDialogCloseTime = 0;

    /**
     * The layout is not attached here because the fragment manager adds the returned view to the
     * container itself.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_compass, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // findViews must run first, because initListeners and reloadData use the fields it fills.
        findViews(v);
        initListeners(v);
        reloadData();

        // The compass is built here, before onResume calls compass.start(), so start() always has
        // an instance.
        compass = new CompassMagnetic(getActivity());
        compass.setArrowImageView(imgCompass);
        compass.setAzimuthTextView(txtHeading);
        compass.setArcView(arcView);
        compass.setStartAngleViews(layStartHeading, txtStartHeading);
        // The leveler's position and size are known only after layout, so they are read in a
        // layout callback that removes itself and runs once.
        imgLeveler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16)
                    imgLeveler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    imgLeveler.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // The width comes from the background image, while left and top come from the
                // moving leveler image.
                int levelerWidth = imgLevelerBG.getWidth();
                float left = imgLeveler.getLeft(), top = imgLeveler.getTop();
                compass.setLeveler(imgLeveler, levelerWidth, left, top);
            }
        });

        // Register for location updated
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatedReceiver,
                new IntentFilter(NVApplication.LOCATION_UPDATED));

        // Shows the last stored fix at once instead of waiting for the next broadcast; update
        // ignores a null location.
        update(AppManager.getInstance().currentLocation);

        // The listener is registered here and removed in onDestroyView, so accuracy callbacks keep
        // arriving while the fragment is paused.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if(mSensorManager != null) {
            Sensor mMagnetic = mSensorManager
                    .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if(mMagnetic != null) {
                mSensorManager.registerListener(this, mMagnetic,
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is unregistered first. Any exception, such as one from a null
        // mSensorManager, is printed rather than thrown.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdatedReceiver);
            mSensorManager.unregisterListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the saved north choice to the two labels each time the tab resumes.
        if (AppManager.getInstance().isTrueNorth)
            setTrueNorth();
        else
            setMagneticNorth();
        compass.start();
        // Clears a refresh block that was still running when the fragment paused, so location
        // updates are not held back.
        setDataDeny = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        compass.stop();
    }

    private void findViews(View v) {
        imgLevelerBG = v.findViewById(R.id.imgLevelerBG);
        imgLeveler = v.findViewById(R.id.imgLeveler);
        arcView = v.findViewById(R.id.arcView);

        txtMagnetic = v.findViewById(R.id.txtMagnetic);
        txtTrue = v.findViewById(R.id.txtTrue);
        txtHeading = v.findViewById(R.id.txtHeading);
        imgCompass = v.findViewById(R.id.imgCompass);
        btnHeading = v.findViewById(R.id.btnHeading);
        txtLat = v.findViewById(R.id.txtLat);
        txtLng = v.findViewById(R.id.txtLng);
        txtCourse = v.findViewById(R.id.txtCourse);
        layCalibration = v.findViewById(R.id.layCalibration);
        layStartHeading = v.findViewById(R.id.layStartHeading);
        txtStartHeading = v.findViewById(R.id.txtStartHeading);
        btnDegree1 = v.findViewById(R.id.btnDegree1);
        btnDegree2 = v.findViewById(R.id.btnDegree2);
        btnDegree3 = v.findViewById(R.id.btnDegree3);
    }

    /**
     * Background of the selected coordinate-format button. The other two buttons are set to
     * transparent.
     */
    private int bgSelectedColor = Color.parseColor("#303741");

    private void initListeners(View v) {
        // coordType 0 is DMS, 1 is DMM and 2 is decimal degrees. reloadData redoes both the button
        // highlight and the text.
        btnDegree1.setOnClickListener(view -> {
            AppManager.getInstance().coordType = 0;
            reloadData();
        });
        btnDegree2.setOnClickListener(view -> {
            AppManager.getInstance().coordType = 1;
            reloadData();
        });
        btnDegree3.setOnClickListener(view -> {
            AppManager.getInstance().coordType = 2;
            reloadData();
        });

        v.findViewById(R.id.btnCloseCalibration).setOnClickListener(view ->
                closeCalibrationView());

        v.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A refresh blanks the fields and makes update ignore locations for 1.3 s. Taps
                // during that time do nothing.
                if(setDataDeny)
                    return;
                setDataDeny = true;
                txtLat.setText("");
                txtLng.setText("");
                txtCourse.setText("");
                // A Handler created on the main thread posts the unblock back to that thread.
                new Handler().postDelayed(()-> setDataDeny = false, 1300);
            }
        });
        v.findViewById(R.id.btnHeading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection state doubles as the on/off flag. A selected button starts heading
                // mode and an unselected one stops it.
                btnHeading.setSelected(!btnHeading.isSelected());
                if(btnHeading.isSelected())
                    compass.startHeading();
                else
                    compass.stopHeading();
            }
        });
        // The choice is saved before the labels change. The SHOW_AD broadcast reaches
        // MainActivity, which shows an interstitial only if ads are not removed, one is loaded and
        // more than a minute has passed since the last one.
        txtMagnetic.setOnClickListener(view -> {
            AppManager.getInstance().isTrueNorth = false;
            AppManager.getInstance().save();
            setMagneticNorth();

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                    new Intent(NVApplication.SHOW_AD));
        });
        txtTrue.setOnClickListener(view -> {
            AppManager.getInstance().isTrueNorth = true;
            AppManager.getInstance().save();
            setTrueNorth();

            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                    new Intent(NVApplication.SHOW_AD));
        });
    }

    /**
     * Updates the format-button highlight and rewrites latitude and longitude from AppManager. It
     * ignores setDataDeny and leaves the course text unchanged. For example, with coordType 2 and
     * latitude 12.5, "%f" gives "12.500000°".
     */
    private void reloadData() {
        btnDegree1.setBackgroundColor(AppManager.getInstance().coordType == 0 ? bgSelectedColor : Color.TRANSPARENT);
        btnDegree2.setBackgroundColor(AppManager.getInstance().coordType == 1 ? bgSelectedColor : Color.TRANSPARENT);
        btnDegree3.setBackgroundColor(AppManager.getInstance().coordType == 2 ? bgSelectedColor : Color.TRANSPARENT);

        if(AppManager.getInstance().currentLocation != null) {
            if (AppManager.getInstance().coordType == 0) {
                txtLat.setText(UnitConverter.convertLatitudeToDMS(AppManager.getInstance().currentLocation.getLatitude()));
                txtLng.setText(UnitConverter.convertLongitudeToDMS(AppManager.getInstance().currentLocation.getLongitude()));
            } else if (AppManager.getInstance().coordType == 1) {
                txtLat.setText(UnitConverter.convertCoordinateToDMM(AppManager.getInstance().currentLocation.getLatitude()));
                txtLng.setText(UnitConverter.convertCoordinateToDMM(AppManager.getInstance().currentLocation.getLongitude()));
            } else {
                txtLat.setText(String.format(Locale.US, "%f°", AppManager.getInstance().currentLocation.getLatitude()));
                txtLng.setText(String.format(Locale.US, "%f°", AppManager.getInstance().currentLocation.getLongitude()));
            }
        }
    }

    private void setMagneticNorth() {
        txtMagnetic.setTextColor(Color.WHITE);
        txtTrue.setTextColor(Color.parseColor("#919090"));
    }

    private void setTrueNorth() {
        txtTrue.setTextColor(Color.WHITE);
        txtMagnetic.setTextColor(Color.parseColor("#919090"));
    }

    /**
     * The location is read from AppManager, not from the intent, because MainActivity stores it
     * there before sending LOCATION_UPDATED.
     */
    private BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(AppManager.getInstance().currentLocation);
        }
    };

    /**
     * True while a refresh has blanked the fields. It is cleared after 1.3 s or on resume.
     */
    private boolean setDataDeny = false;
    /**
     * Any coordType other than 0 or 1 falls through to decimal degrees. The course has a leading
     * space and one decimal: a bearing of 45.26 shows as " 45.3°".
     */
    private void update(Location location) {
        if(location == null || setDataDeny)
            return;

        if(AppManager.getInstance().coordType == 0) {
            txtLat.setText(UnitConverter.convertLatitudeToDMS(location.getLatitude()));
            txtLng.setText(UnitConverter.convertLongitudeToDMS(location.getLongitude()));
        } else if(AppManager.getInstance().coordType == 1) {
            txtLat.setText(UnitConverter.convertCoordinateToDMM(location.getLatitude()));
            txtLng.setText(UnitConverter.convertCoordinateToDMM(location.getLongitude()));
        } else {
            txtLat.setText(String.format(Locale.US, "%f°",location.getLatitude()));
            txtLng.setText(String.format(Locale.US, "%f°",location.getLongitude()));
        }
        txtCourse.setText(String.format(Locale.US," %.1f°", location.getBearing()));
    }

    /**
     * Returns an empty string when the fragment is detached, because the typeface lookup needs a
     * Context. Otherwise, for "12" and "km" the result is "12 km" with the bold typeface on
     * characters 0 to 2. The space is added only when the second part is not empty.
     */
    private SpannableString getFirstBoldSpannableString(String first, String second) {
        if(getActivity() == null)
            return new SpannableString("");
        if(second.length() > 0)
            second = " " + second;
        SpannableString string = new SpannableString(first + second);
        string.setSpan(new CustomTypefaceSpan("", Typefaces.get(getActivity(), getString(R.string.font_arial_bold))), 0,
                first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Like the bold variant, but it uses the regular typeface and shrinks the second part,
     * including its added space, to 0.51 size. For "12" and "km" the size span covers characters 2
     * to 5.
     */
    private SpannableString getSpannableString(String first, String second) {
        if(getActivity() == null)
            return new SpannableString("");
        if(second.length() > 0)
            second = " " + second;
        SpannableString string = new SpannableString(first + second);
        string.setSpan(new CustomTypefaceSpan("", Typefaces.get(getActivity(), getString(R.string.font_arial))), 0,
                first.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new RelativeSizeSpan(0.51f), first.length(), first.length() + second.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return string;
    }

    /**
     * Readings are not used here. The listener is registered only to receive accuracy changes.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Low or unreliable accuracy shows the panel unless it was closed within the last 30 s.
        // For example, a low report 10 s after closing leaves the panel hidden. Medium or high
        // accuracy hides the panel.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            if(accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                if(System.currentTimeMillis() - calibrationDialogCloseTime > CALIBRATION_CHECK_DELAY) {
                    layCalibration.setVisibility(View.VISIBLE);
                }
            } else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                closeCalibrationView();
        }
    }

    /**
     * Returns true only when it actually hid a visible panel; MainActivity's back handler uses
     * this to consume the back press. Recording the close time starts the 30 s quiet period.
     */
    public boolean closeCalibrationView() {
        if(layCalibration != null && layCalibration.getVisibility() == View.VISIBLE) {
            layCalibration.setVisibility(View.GONE);
            calibrationDialogCloseTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }
}
