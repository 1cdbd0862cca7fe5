// Stand-in for Google Maps Android API v2's MarkerOptions (com.google.android.gms.maps.model), not the
// real library: keeps the position, title, snippet and icon given by the app.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position_;
    private String title_;
    private String snippet_;
    private BitmapDescriptor icon_;

    public MarkerOptions position(LatLng position) {
        position_ = position;
        return this;
    }

    public MarkerOptions title(String title) {
        title_ = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        snippet_ = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icon_ = icon;
        return this;
    }

    public LatLng getPosition() {
        return position_;
    }

    public String getTitle() {
        return title_;
    }

    public String getSnippet() {
        return snippet_;
    }

    public BitmapDescriptor getIcon() {
        return icon_;
    }
}
