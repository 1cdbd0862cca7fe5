// Stand-in for Google Maps Android API v2's UiSettings (com.google.android.gms.maps), not the real
// library: keeps the switches the app sets so they can be read back.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled_ = true;
    private boolean rotateGesturesEnabled_ = true;
    private boolean zoomControlsEnabled_ = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled_ = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled_ = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled_ = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled_;
    }

    public boolean isRotateGesturesEnabled() {
        return rotateGesturesEnabled_;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled_;
    }
}
