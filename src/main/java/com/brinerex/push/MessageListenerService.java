/*
 * Handles Firebase push data messages by branching on their "type" value: a voip push starts
 * SipService or, with no call in progress, cycles the core's network reachability; an sms push
 * starts a message sync; bonus, purchase and planexp pushes each post their own notification.
 * onCreate must run first, because it fetches the NotificationManager that the notification
 * helpers use, and on Android O and later it creates the channels they post to. onNewToken marks
 * the token as unsent and, when the user is logged in, hands the upload to RegistrationService.
 */
package com.brinerex.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brinerex.App;
import com.brinerex.MainActivity;
import com.brinerex.R;
import com.brinerex.core.CoreManager;
import com.brinerex.util.AndroidHelper;
import com.brinerex.services.MessagesService;
import com.brinerex.services.SipService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Map;

public class MessageListenerService extends FirebaseMessagingService {

	/**
	 * Set once in onCreate and used by each show method to post under a fixed id.
	 */
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; below that the channel id given to
		// NotificationCompat.Builder is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel defaultChannel = new NotificationChannel("default", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
			defaultChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
			defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			// The call and chat channels use high importance, so they can appear as heads-up
			// notifications; chat's private visibility hides its content on a secure lock screen.
			// The show methods in this class post only to "default".
			NotificationChannel callChannel = new NotificationChannel("call", "Call", NotificationManager.IMPORTANCE_HIGH);
			callChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
			callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

			NotificationChannel chatChannel = new NotificationChannel("chat", "Chat", NotificationManager.IMPORTANCE_HIGH);
			chatChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
			chatChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			// Creating a channel whose id already exists leaves the existing one in place, so
			// running this on every service start does not duplicate channels.
			notificationManager.createNotificationChannels(Arrays.asList(defaultChannel, callChannel, chatChannel));
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// A key absent from the data map reads as null; with the literal first in each equals
		// check, a null or unknown type matches no branch and the push is dropped.
		Map<String, String> messageData = message.getData();

		// Any exception from any branch is caught and ignored, so a push that fails partway simply
		// ends with no further effect.
		try {
			String msgType = messageData.get("type");
			if ("voip".equals(msgType)) {
				Log.i("MessageListenerService", "VOIP push");
				// A fresh SipService start is enough to bring the core up. An already running core
				// is only nudged when it holds zero calls, so an active call is never disturbed.
				if (!SipService.isRunning()) {
					Intent intent = new Intent(getApplicationContext(), SipService.class);
					startService(intent);
				} else if (CoreManager.isInstantiated() && CoreManager.getCore().getCallsNb() == 0) {
					// The call count is checked again inside the runnable because a call may start
					// between posting and running on the main thread.
					AndroidHelper.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// Toggle network reachability while no call is active
							if (CoreManager.isInstantiated() && CoreManager.getCore().getCallsNb() == 0) {
								// Turning reachability off and straight back on makes the core
								// drop and re-establish its network state.
								CoreManager.getCore().setNetworkReachable(false);
								CoreManager.getCore().setNetworkReachable(true);
							}
						}
					});
				}
			} else if ("sms".equals(msgType)) {
				Log.i("MessageListenerService", "SMS push");
				MessagesService.startMessageSync(this, false);
			} else if ("bonus".equals(msgType)) {
				Log.i("MessageListenerService", "Bonus push");
				// Without an msisdn no notification is shown. The number is shown with a "+"
				// prefix, so "15551234567" appears as "+15551234567".
				String bonusMsisdn = messageData.get("msisdn");
				if (bonusMsisdn != null) {
					showBonusNotification(bonusMsisdn);
				}
			} else if ("purchase".equals(msgType)) {
				Log.i("MessageListenerService", "Plan purchased push");
				String purchaseText = messageData.get("txt");
				if (purchaseText != null) {
					showPurchaseNotification(purchaseText);
				}
			} else if ("planexp".equals(msgType)) {
				Log.i("MessageListenerService", "Plan expire push");
				String expDays = messageData.get("expdays");
				if(expDays != null){
					showPlanExpiredNotification(expDays);
				}
			}
		} catch (Exception ex) {
			// Ignore
		}
	}

	private void showBonusNotification(String bonusMsisdn) {
		// Intents to the same component with request code 0 match regardless of extras, so
		// FLAG_UPDATE_CURRENT makes the most recently built PendingIntent's extras apply to all
		// three notification kinds.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
		// Before Lollipop the launcher icon is used; from Lollipop on the white logo is used, as
		// small icons are drawn as white silhouettes there.
		builder
			.setContentTitle(getString(R.string.bonus_notification_title))
			.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.drawable.ic_logo_white)
			.setContentText(getString(R.string.bonus_notification_text, "+" + bonusMsisdn))
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);
		// Fixed id 3 makes each bonus push replace the previous bonus notification instead of
		// stacking. Purchase uses 4 and plan expiry uses 5.
		notificationManager.notify(3, builder.build());
	}

	private void showPurchaseNotification(String purchaseText) {
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
		builder
			.setContentTitle(getString(R.string.buy_plan_notification_title))
			.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.drawable.ic_logo_white)
			.setContentText(getString(R.string.buy_plan_notification_message, purchaseText))
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setContentIntent(pendingIntent)
			.setAutoCancel(true);
		notificationManager.notify(4, builder.build());
	}

	private void showPlanExpiredNotification(String days) {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// The show_purchase extra tells MainActivity that it was opened from the plan-expiry
		// notification.
		notificationIntent.putExtra("show_purchase", true);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The days string is inserted as given, so "3" fills the format argument with "3".
		String longMessage = getString(R.string.notification_plan_expires_message, days);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "default");
		// BigTextStyle repeats the message so the expanded notification shows it in full, beyond
		// the single collapsed line.
		notificationBuilder
			.setContentTitle(getString(R.string.notification_plan_expires_title))
			.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher : R.drawable.ic_logo_white)
			.setContentText(longMessage)
			.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			.setStyle(new NotificationCompat.BigTextStyle(notificationBuilder).bigText(longMessage))
			.setContentIntent(intent)
			.setAutoCancel(true);

		notificationManager.notify(5, notificationBuilder.build());
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag goes false first and only RegistrationService sets it true, after the server
		// accepts the new token.
		preferences.edit().putBoolean("token_sent", false).apply();

		try {
			// The upload is only attempted while logged in, since its request carries auth
			// headers; otherwise the flag just stays false.
			if (App.isLoggedIn()) {
				startService(new Intent(this, RegistrationService.class));
			}
		} catch (Exception e) {
			// Ignore
		}
	}
}
