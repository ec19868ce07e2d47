/*
 * Mirrors a hook-state broadcast into CoreManager and consumes ordered broadcasts. The "hookoff"
 * extra true clears on-hook and activates the handset; anything else, including a missing extra,
 * sets on-hook and deactivates it.
 */
package com.brinerex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brinerex.core.CoreManager;

public class HookStateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (isOrderedBroadcast())
			abortBroadcast();
		Bundle bundle = intent.getExtras();
		if (bundle.getBoolean("hookoff")) {
			CoreManager.getInstance().setOnHook(false);
			if (!CoreManager.getInstance().isHandsetActive())
				CoreManager.getInstance().setHandsetActive(true);
		} else {
			CoreManager.getInstance().setOnHook(true);
			CoreManager.getInstance().setHandsetActive(false);
		}
	}

}
