// Stand-in for Google Play services (stubs/): the phone has Play services, so the check answers success.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // A fixed answer; the real method checks the Play services installed on the device and can
        // return other codes.
        return ConnectionResult.SUCCESS;
    }

    /**
     * Play services are present and current, so no error is left for the user to resolve.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * Null, as for any error the user cannot resolve.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
