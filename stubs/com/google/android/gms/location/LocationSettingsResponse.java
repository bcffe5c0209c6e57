// Stand-in for Play services' fused location: hands on to Android's LocationManager.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
