// Stand-in for Google Maps Android API v2's BitmapDescriptorFactory
// (com.google.android.gms.maps.model), not the real library: only fromResource, which keeps the id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
