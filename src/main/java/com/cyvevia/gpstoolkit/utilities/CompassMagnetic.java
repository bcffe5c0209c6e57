package com.cyvevia.gpstoolkit.utilities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Turns accelerometer and magnetometer readings into the compass heading, the leveler bubble and
 * the arc from a recorded start heading.
 */
public class CompassMagnetic implements SensorEventListener {
    private final SensorManager sensorManager;
    private final float[] gravity = new float[3], geomagnetic = new float[3];
    /**
     * Reused on every sensor event so the callback allocates nothing.
     */
    private final float[] rotation = new float[9], orientation = new float[3];
    private boolean hasGravity, hasGeomagnetic;
    private float azimuth, startAzimuth;
    private boolean isHeading;

    private ImageView arrow, leveler;
    private TextView azimuthText, startAngleText;
    private ArcView arcView;
    private View startAngleLayout;
    private int levelerWidth;
    private float levelerLeft, levelerTop;

    public CompassMagnetic(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setArrowImageView(ImageView arrow) {
        this.arrow = arrow;
    }

    public void setAzimuthTextView(TextView azimuthText) {
        this.azimuthText = azimuthText;
    }

    public void setArcView(ArcView arcView) {
        this.arcView = arcView;
    }

    public void setStartAngleViews(View layout, TextView text) {
        startAngleLayout = layout;
        startAngleText = text;
    }

    /**
     * levelerWidth is the width of the leveler's background in px; left and top are the bubble's
     * resting position, from which it moves at most half that width.
     */
    public void setLeveler(ImageView leveler, int levelerWidth, float left, float top) {
        this.leveler = leveler;
        this.levelerWidth = levelerWidth;
        levelerLeft = left;
        levelerTop = top;
    }

    public void start() {
        if (sensorManager == null)
            return;
        register(Sensor.TYPE_ACCELEROMETER);
        register(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private void register(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        if (sensor != null)
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }

    public void startHeading() {
        isHeading = true;
        startAzimuth = azimuth;
        startAngleText.setText(format(startAzimuth));
        startAngleLayout.setVisibility(View.VISIBLE);
        arcView.setVisibility(View.VISIBLE);
        updateArc();
    }

    public void stopHeading() {
        isHeading = false;
        startAngleLayout.setVisibility(View.GONE);
        arcView.setVisibility(View.GONE);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
            return;
        SensorManager.getOrientation(rotation, orientation);

        float degrees = (float) Math.toDegrees(orientation[0]);
        AppManager app = AppManager.getInstance();
        if (app != null && app.isTrueNorth && app.geomagneticField != null)
            degrees += app.geomagneticField.getDeclination();
        azimuth = (degrees % 360 + 360) % 360;

        arrow.setRotation(-azimuth);
        azimuthText.setText(format(azimuth));
        if (isHeading)
            updateArc();
        if (leveler != null)
            moveLeveler(orientation[1], orientation[2]);
    }

    /**
     * The bubble rises to the higher side: roll is positive with the right edge down and pitch is
     * negative with the top edge up. A 90° tilt reaches the rim.
     */
    private void moveLeveler(float pitch, float roll) {
        float half = levelerWidth / 2f;
        leveler.setX(levelerLeft + clamp(-roll / (float) (Math.PI / 2) * half, half));
        leveler.setY(levelerTop + clamp(pitch / (float) (Math.PI / 2) * half, half));
    }

    private static float clamp(float value, float limit) {
        return Math.max(-limit, Math.min(limit, value));
    }

    /**
     * The arc view turns with the compass rose, so it draws in rose angles and its end stays at
     * the top where the current heading is.
     */
    private void updateArc() {
        arcView.setRotation(-azimuth);
        arcView.setAngles(startAzimuth, azimuth);
    }

    private static String format(float degrees) {
        int deg = Math.round(degrees) % 360;
        return String.format(Locale.US, "%d°%s", deg, UnitConverter.headingSymbol(deg));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
