// Stand-in for Google Maps Android API v2's BitmapDescriptor (com.google.android.gms.maps.model), not
// the real library: remembers the drawable resource a marker icon was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId_;

    BitmapDescriptor(int resourceId) {
        resourceId_ = resourceId;
    }

    public int getResourceId() {
        return resourceId_;
    }
}
