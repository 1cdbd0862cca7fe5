// Stand-in for Google Maps Android API v2's CameraUpdate (com.google.android.gms.maps), not the real
// library: a target and a zoom level for GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target_;
    final float zoom_;

    CameraUpdate(LatLng target, float zoom) {
        target_ = target;
        zoom_ = zoom;
    }
}
