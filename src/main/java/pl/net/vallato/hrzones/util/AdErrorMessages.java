/*
 * Turns the four Google Mobile Ads AdRequest error codes into short English labels.
 */
package pl.net.vallato.hrzones.util;

import com.google.android.gms.ads.AdRequest;

public class AdErrorMessages {
	public static String describeError(int errorCode) {
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			return "Internal error";
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			return "Invalid request";
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			return "Network Error";
		case AdRequest.ERROR_CODE_NO_FILL:
			return "No fill";
		}
		// Any other code, including a success value or a newer error code, yields an empty string
		// rather than null.
		return "";
	}

}
