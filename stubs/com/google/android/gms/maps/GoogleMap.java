// Stand-in for the Google Maps renderer (Play services), which these machines lack.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnCameraIdleListener idleListener;
    private boolean myLocationEnabled;
    private int mapType = MAP_TYPE_NORMAL;
    View view;

    GoogleMap(Context context) {
        this.context = context;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    public Location getMyLocation() {
        if (!myLocationEnabled)
            return null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Here my location is the newest last-known fix from any provider. The real map takes it
        // from its own location source.
        for (String provider : manager.getAllProviders()) {
            try {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime()))
                    newest = fix;
            } catch (SecurityException | IllegalArgumentException e) {
                // provider unusable: skipped
            }
        }
        return newest;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once and the idle listener runs before this returns. A real map
        // animates and reports idle later.
        camera = CameraPosition.fromLatLngZoom(update.target, update.zoom);
        if (idleListener != null)
            idleListener.onCameraIdle();
    }

    public Projection getProjection() {
        return new Projection(camera, size(true), size(false));
    }

    // The map view's size in pixels, else its measured size, else the screen's.
    private int size(boolean width) {
        int px = view == null ? 0 : width ? view.getWidth() : view.getHeight();
        if (px <= 0 && view != null)
            px = width ? view.getMeasuredWidth() : view.getMeasuredHeight();
        if (px <= 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            px = width ? metrics.widthPixels : metrics.heightPixels;
        }
        return Math.max(px, 1);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }
}
