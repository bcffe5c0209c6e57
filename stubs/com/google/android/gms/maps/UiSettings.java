// Stand-in for the Google Maps renderer (Play services), which these machines lack.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compass, rotateGestures, myLocationButton, zoomControls;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }
}
