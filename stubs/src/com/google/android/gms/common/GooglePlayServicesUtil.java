// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), not the
// real library: the stand-in map needs no outside service, so it always reports success.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
