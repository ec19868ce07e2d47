// Stand-in for Fabric (stubs/): with accepts the app's kits and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        // The kits are ignored here, while the real with initialises each of them.
        return new Fabric();
    }
}
