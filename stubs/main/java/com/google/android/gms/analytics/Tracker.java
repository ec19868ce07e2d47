// Stand-in for Google Analytics (stubs/): a tracker that accepts its calls and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Every method has an empty body here, while the real tracker keeps set values and the screen name
 * and sends hits to Google Analytics.
 */
public class Tracker {
    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void set(String key, String value) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
