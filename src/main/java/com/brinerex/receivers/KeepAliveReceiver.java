/*
 * Keeps the SIP core's connection alive. An intent with no action, as from its own alarm,
 * refreshes registrations, waits 2 seconds, then schedules itself 10 minutes later; screen on and
 * off actions switch keep-alive on and off. Nothing happens while no core exists.
 */
package com.brinerex.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.brinerex.compat.CompatSelector;
import com.brinerex.core.CoreManager;

import org.linphone.core.Core;

public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("KeepAliveReceiver", "Keep alive handler invoked");

		if (!CoreManager.isInstantiated())
			return;

		Core core = CoreManager.getCoreOrNull();

		if (core == null) {
            return;
        }

		String action = intent.getAction();
		if (action == null) {
            core.refreshRegisters();
            try {
                // This blocks the receiver for 2000 ms; an interruption is ignored, and finally
                // still reschedules.
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
            } finally {
                //Start back in 10 minutes
                Intent myIntent = new Intent(context, KeepAliveReceiver.class);
                // FLAG_ONE_SHOT makes each PendingIntent fire once, so every run arms exactly one
                // next alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // 600000 ms is 10 minutes on the elapsed-since-boot clock, so wall-clock changes
                // do not shift it and the alarm wakes the device.
                CompatSelector.setAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 600000, pendingIntent);
            }
        } else {
            if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            	core.enableKeepAlive(true);
            } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                core.enableKeepAlive(false);
            }
        }
	}
}
