// Stand-in for Google Play services' GooglePlayServicesNotAvailableException
// (com.google.android.gms.common), not the real library: the checked exception the callers catch
// around MapsInitializer.initialize.
package com.google.android.gms.common;

/**
 * Unlike the real exception, this one carries no errorCode.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;
}
