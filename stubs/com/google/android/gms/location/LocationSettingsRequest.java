// Stand-in for Play services' fused location: hands on to Android's LocationManager.
package com.google.android.gms.location;

public class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    /** The check looks only at whether GPS or network is on, so the added requests are not kept. */
    public static class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
