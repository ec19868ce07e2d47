/*
 * Schedules a one-shot alarm with the platform's plain set call. From API 19 the system may defer
 * or batch that delivery. CompatSelector uses this class below API 19.
 */
package com.brinerex.compat;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;

@TargetApi(11)
public class AlarmCompatHoneycomb {

    public static void setAlarm(AlarmManager alarmManager,
                                int alarmType,
                                long triggerAtMillis,
                                PendingIntent operation) {
        alarmManager.set(alarmType, triggerAtMillis, operation);
    }
}
