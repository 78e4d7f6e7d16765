/*
 * Holds only four error-code constants and has no public constructor.
 */
package com.google.android.gms.ads;

/**
 * Plain stand-in for the ad SDK, which is not served: only the error codes that the app names.
 */
public final class AdRequest {

    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() { }
}
