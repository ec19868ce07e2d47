// Stand-in for Crashlytics (stubs/): the crash reporting kit; accepts the user id and reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    /**
     * Crashlytics attaches this id to its crash reports; this stub drops it.
     */
    public static void setUserIdentifier(String identifier) {
    }
}
