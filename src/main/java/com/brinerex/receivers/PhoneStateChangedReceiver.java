/*
 * Tracks cellular call state in CoreManager: offhook or ringing marks a GSM call active and pauses
 * every SIP call, while idle clears the flag. Broadcasts arriving before CoreManager exists are
 * ignored.
 */
package com.brinerex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.brinerex.core.CoreManager;

import org.linphone.core.Core;

public class PhoneStateChangedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		if (!CoreManager.isInstantiated())
			return;

		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) || TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
        	CoreManager.getInstance().setGsmCallActive(true);
        	Core core = CoreManager.getCoreOrNull();
			if (core != null) {
				core.pauseAllCalls();
			}
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
        	// Returning to idle only clears the flag; calls paused earlier are not resumed by this
        	// receiver.
        	CoreManager.getInstance().setGsmCallActive(false);
        }
	}

}
