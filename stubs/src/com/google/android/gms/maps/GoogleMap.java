// Stand-in for Google Maps Android API v2's GoogleMap (com.google.android.gms.maps), not the real
// library: nothing is drawn and no location is looked up. The map keeps what the app gives it
// (markers, camera, map type, UI settings, listeners) so it can be read back, and its location is
// null until setMyLocation is called.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final List<Marker> markers_ = new ArrayList<Marker>();
    private int nextMarkerId_ = 0;
    private final UiSettings uiSettings_ = new UiSettings();
    private int mapType_ = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled_ = false;
    private Location myLocation_ = null;
    private LatLng cameraTarget_ = null;
    private float cameraZoom_ = 0;
    private OnMarkerClickListener onMarkerClickListener_;
    private OnMapClickListener onMapClickListener_;
    private OnMyLocationChangeListener onMyLocationChangeListener_;

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType_ = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled_ = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings_;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener_ = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener_ = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener_ = listener;
    }

    /** null until a location has been set with setMyLocation. */
    public Location getMyLocation() {
        // Returns the set location even after setMyLocationEnabled(false), unlike the real map,
        // which gives null while its my-location layer is off.
        return myLocation_;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget_ = update.target_;
        cameraZoom_ = update.zoom_;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId_++, options);
        markers_.add(marker);
        return marker;
    }

    public void clear() {
        markers_.clear();
    }

    // Below: what a test uses to feed the map and read it back (no counterpart in the app's calls).

    /** Sets the device location, as a location fix would, and tells the location listener. */
    public void setMyLocation(Location location) {
        myLocation_ = location;
        // The listener hears of the new location even with the my-location layer off; the real map
        // reports changes only while that layer is on.
        if (location != null && onMyLocationChangeListener_ != null) {
            onMyLocationChangeListener_.onMyLocationChange(location);
        }
    }

    public List<Marker> getMarkers() {
        return markers_;
    }

    public int getMapType() {
        return mapType_;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled_;
    }

    public LatLng getCameraTarget() {
        return cameraTarget_;
    }

    public float getCameraZoom() {
        return cameraZoom_;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener_;
    }

    public OnMapClickListener getOnMapClickListener() {
        return onMapClickListener_;
    }

    public OnMyLocationChangeListener getOnMyLocationChangeListener() {
        return onMyLocationChangeListener_;
    }
}
