// Stand-in for the Google Maps renderer (Play services), which these machines lack.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    // A box crossing the antimeridian has southwest longitude east of northeast.
    public LatLng getCenter() {
        double west = southwest.longitude, east = northeast.longitude;
        double lng = west <= east ? (west + east) / 2 : (west + east + 360) / 2;
        return new LatLng((southwest.latitude + northeast.latitude) / 2, lng);
    }
}
