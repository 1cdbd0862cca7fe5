// Stand-in for Google Maps Android API v2's MapsInitializer (com.google.android.gms.maps), not the
// real library: there is nothing to initialise, but the checked exception is declared because the
// callers catch it.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public class MapsInitializer {
    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
    }
}
