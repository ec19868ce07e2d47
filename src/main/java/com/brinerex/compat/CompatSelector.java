/*
 * Uses the running API level to choose which helper class supplies the SCO audio broadcast action
 * and which one schedules alarms.
 */
package com.brinerex.compat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

import org.linphone.mediastream.Version;

public class CompatSelector {

    /**
     * Returns the updated SCO action from API 14 (Ice Cream Sandwich) onward, and the older
     * changed action below that level.
     */
    public static String getScoAudioStateAction() {
        if (Version.sdkAboveOrEqual(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            return ScoStateUpdatedAction.getScoStateUpdatedAction();
        }

        return ScoStateChangedAction.getScoStateChangedAction();
    }

    public static void setAlarm(AlarmManager alarmManager,
                                int alarmType,
                                long triggerAtMillis,
                                PendingIntent operation) {
        // From API 19 the alarm goes through the exact path; below it, the plain set call is used.
        if (Version.sdkAboveOrEqual(19)) {
            AlarmCompatKitKat.setExactAlarm(alarmManager, alarmType, triggerAtMillis, operation);
        } else {
            AlarmCompatHoneycomb.setAlarm(alarmManager, alarmType, triggerAtMillis, operation);
        }
    }
}
