// Stand-in for Google Maps Android API v2's SupportMapFragment (com.google.android.gms.maps), not the
// real library: a support-library Fragment that draws no map (its view is a blank View) and hands out
// one GoogleMap that only keeps what the app gives it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map_ = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public GoogleMap getMap() {
        // Gives the map even before onCreateView has run, where the real fragment returns null.
        return map_;
    }
}
