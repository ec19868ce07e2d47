// Stand-in for Google Play services (stubs/): the SMS retriever, and deliverSms for the phone's side to hand the app a received SMS.
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND";

    private SmsRetriever() {
    }

    /**
     * The context is ignored here, while in Play services the client is bound to it.
     */
    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }

    /**
     * The phone's side: broadcasts the SMS to the app of the context, with a success status, as
     * Play services does once a message for the app arrives. It is sent naming SEND_PERMISSION,
     * the permission the app's receiver asks of its sender, which Play services holds.
     */
    public static void deliverSms(Context context, String message) {
        Intent intent = new Intent(SMS_RETRIEVED_ACTION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_STATUS, new Status(0))
                .putExtra(EXTRA_SMS_MESSAGE, message);
        context.sendBroadcast(intent, SEND_PERMISSION);
    }
}
