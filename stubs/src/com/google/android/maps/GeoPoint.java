// Stand-in for the Google Maps Android API v1 add-on's GeoPoint (com.google.android.maps), not the real
// library: a point in microdegrees; the app only constructs it.
package com.google.android.maps;

public class GeoPoint {
    private final int latitudeE6_;
    private final int longitudeE6_;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        latitudeE6_ = latitudeE6;
        longitudeE6_ = longitudeE6;
    }
}
