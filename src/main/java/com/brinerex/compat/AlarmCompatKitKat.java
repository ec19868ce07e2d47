/*
 * Schedules an exact one-shot alarm where the platform supports one.
 */
package com.brinerex.compat;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

@TargetApi(19)
public class AlarmCompatKitKat {

    public static void setExactAlarm(AlarmManager alarmManager,
                                     int alarmType,
                                     long triggerAtMillis,
                                     PendingIntent operation) {
        // setExact exists only from API 19. This runtime check keeps the method usable on older
        // devices even when it is called directly rather than through CompatSelector.
        if (Build.VERSION.SDK_INT >= 19) {
            alarmManager.setExact(alarmType, triggerAtMillis, operation);
        } else {
            alarmManager.set(alarmType, triggerAtMillis, operation);
        }
    }
}
