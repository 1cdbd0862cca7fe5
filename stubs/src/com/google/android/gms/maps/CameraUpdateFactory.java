// Stand-in for Google Maps Android API v2's CameraUpdateFactory (com.google.android.gms.maps), not the
// real library: only the factory method this app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
