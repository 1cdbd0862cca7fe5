// Stand-in for Google Maps Android API v2's Marker (com.google.android.gms.maps.model), not the real
// library: a marker added to the stand-in GoogleMap, with the options it was made from.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id_;
    private final MarkerOptions options_;

    /** Made by GoogleMap.addMarker. */
    public Marker(String id, MarkerOptions options) {
        id_ = id;
        options_ = options;
    }

    public String getId() {
        return id_;
    }

    public LatLng getPosition() {
        return options_.getPosition();
    }

    /** The stand-in draws no info window, so there is nothing to hide. */
    public void hideInfoWindow() {
    }

    public MarkerOptions getOptions() {
        return options_;
    }
}
