// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), not the real
// library: only the constant this app compares against.
package com.google.android.gms.common;

public class ConnectionResult {
    /** Play services are present and usable (the callers also compare with the literal 0). */
    public static final int SUCCESS = 0;
}
