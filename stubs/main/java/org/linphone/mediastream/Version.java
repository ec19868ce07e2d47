// Stand-in for the SIP engine library (stubs/): the Android version the library runs on.
package org.linphone.mediastream;

import android.os.Build;

public final class Version {

    private Version() {
    }

    public static boolean sdkAboveOrEqual(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
