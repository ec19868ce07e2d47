// Stand-in for Facebook's app events (stubs/): activateApp accepts the app and logs nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    /**
     * Facebook's SDK logs the app's activation and sessions from this call; here the body is
     * empty.
     */
    public static void activateApp(Application application) {
    }
}
