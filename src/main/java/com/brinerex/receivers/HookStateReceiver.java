package com.brinerex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class HookStateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Aborting an ordered broadcast keeps lower-priority receivers from getting it.
		if (isOrderedBroadcast())
			abortBroadcast();
		Bundle bundle = intent.getExtras();
		// A missing "hookoff" extra reads as false and is treated as on hook.
		if (bundle.getBoolean("hookoff")) {
			com.brinerex.core.CoreManager.getInstance().setOnHook(false);
			if (!com.brinerex.core.CoreManager.getInstance().isHandsetActive())
				com.brinerex.core.CoreManager.getInstance().setHandsetActive(true);
		} else {
			com.brinerex.core.CoreManager.getInstance().setOnHook(true);
			com.brinerex.core.CoreManager.getInstance().setHandsetActive(false);
		}
	}

}
