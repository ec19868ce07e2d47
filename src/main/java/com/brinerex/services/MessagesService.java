/*
 * Syncs SMS messages from a server API into the Messages content provider, then refreshes the
 * unread-message notification and the launcher badge. startMessageSync queues an Intent, and
 * onHandleWork picks a full or an incremental sync based on the "load_all" extra. The incremental
 * sync finds the server id of the newest row with self=0 and draft=0 and fetches only what came
 * after it. It then reads all unread rows, keeps the newest message per number, posts one
 * notification and sets the badge. The full sync fetches the incoming and the outgoing lists,
 * inserts both and sets the "sms_initial_load" preference. Every HTTP call blocks on a Volley
 * RequestFuture, which works because onHandleWork runs on a background worker thread.
 */
package com.brinerex.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;
import com.brinerex.App;
import com.brinerex.MainActivity;
import com.brinerex.MessagesActivity;
import com.brinerex.R;
import com.brinerex.content.MessagesContract;
import com.brinerex.contacts.ContactColumns;
import com.brinerex.core.CoreManager;
import com.brinerex.util.ContactsHelper;
import com.brinerex.util.MessageStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesService extends JobIntentService {

    private static final String TAG = "MessagesService";
    /**
     * Job id passed to enqueueWork; JobIntentService expects the same id for every enqueue of this
     * class.
     */
    private static final int MESSAGES_JOB_ID = 1313;

    /**
     * The number of the thread open in MessagesActivity, if any. Unread rows from this number are
     * left out of the notification and the badge count. Incoming
     * rows whose "From" equals it get true as the second argument when built.
     */
    public static String activeNumber = null;

    /**
     * The extra is only added when loadAll is true, so a missing extra reads as false in
     * onHandleWork and selects the incremental sync.
     */
    public static void startMessageSync(Context context, boolean loadAll) {
        Intent intent = new Intent(context, MessagesService.class);
        if(loadAll) {
            intent.putExtra("load_all", true);
        }
        // Queued intents are handled one after another on the service's worker thread, so a full
        // sync and an incremental sync never run at the same time.
        enqueueWork(context, MessagesService.class, MESSAGES_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if(intent.getBooleanExtra("load_all", false)) {
            syncAllMessages();
        } else {
            syncNewMessages();
        }
    }

    private void syncNewMessages() {
        // The sort string carries "LIMIT 1", so at most one row comes back: the newest row that
        // has self=0 and is not a draft.
        Cursor cursor = getContentResolver().query(
                MessagesContract.Messages.CONTENT_URI,
                new String[] { "server_id" },
                "self=0 AND draft=0",
                null,
                "date_created DESC LIMIT 1"
        );

        String lastMessageServerId = null;
        if(cursor != null) {
            if(cursor.moveToNext()) {
                lastMessageServerId = cursor.getString(0);
            }

            cursor.close();
        }

        Log.i(TAG, "Loading message since: " + lastMessageServerId);

        // The same future serves as both the success listener and the error listener. get()
        // without a timeout blocks this worker thread until Volley either delivers the array or
        // fails.
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        String url;
        // When no row exists yet, or its server_id is empty, the full incoming list is requested
        // instead of only the messages after a given id.
        if(TextUtils.isEmpty(lastMessageServerId)) {
            url = "https://mob-api.brinerex.com/api/sms/in/all";
        } else {
            url = String.format("https://mob-api.brinerex.com/api/sms/in/%s", lastMessageServerId);
        }

        // An anonymous subclass is the only way to attach the app's auth headers to this request.
        JsonArrayRequest request = new JsonArrayRequest(url, future, future) {
            @Override
            public Map<String, String> getHeaders() {
                return App.getAuthHeaders();
            }
        };

        App.getInstance().getRequestQueue().add(request);

        try {
            // A failed request surfaces here as an exception and is caught below. The insert is
            // skipped, but the unread scan and the badge update still run on whatever is already
            // stored.
            JSONArray json = future.get();
            // The array has exactly one slot per JSON element, and the loop fills every slot
            // before bulkInsert receives it.
            ContentValues[] contentValues = new ContentValues[json.length()];

            for(int i = 0; i < json.length(); i++) {
                JSONObject msg = json.optJSONObject(i);
                String number = msg.optString("From");
                // optString gives "" rather than null for a missing "From", so a missing sender
                // never matches a non-empty activeNumber.
                contentValues[i] = MessageStore.buildMessageValuesFromJson(msg,
                        number != null && number.equals(activeNumber),
                        false);
            }

            getContentResolver().bulkInsert(MessagesContract.Messages.CONTENT_URI, contentValues);
        } catch(Exception e) {
            Log.e(TAG, "Unable to load new messages", e);
        }

        // Maps each sender number to one message. Only the first row seen for a number is stored,
        // and rows come newest first, so each number keeps its latest unread text.
        Map<String, String> notifNumbers = new ArrayMap<>();
        String[] columns = new String[] { "number", "message" };
        String selection = "read=?";
        String[] args = new String[] { "0" };

        // Reads every unread row in the provider, not only the rows inserted above, so older
        // unread messages are counted as well.
        cursor = getContentResolver().query(
                MessagesContract.Messages.CONTENT_URI,
                columns,
                selection,
                args,
                "date_created DESC"
        );

        int unreadCount = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                if(number.equals(activeNumber)) {
                    continue;
                }

                String message = cursor.getString(1);
                // Example: unread rows A "hi" (newest), B "yo", A "old" give the map {A: "hi", B:
                // "yo"} and unreadCount 3, because the count includes every non-skipped row.
                if(!notifNumbers.containsKey(number)) {
                    notifNumbers.put(number, message);
                }

                unreadCount++;
            }
            cursor.close();

            // The notification is only shown when at least one unread sender remains after the
            // active thread is skipped. The badge below is written even when the count is zero.
            if(!notifNumbers.isEmpty()) {
                showMessageNotification(notifNumbers, unreadCount);
            }

            // The badge total is unread messages plus missed calls; SipService computes the same
            // sum when calls end.
            ShortcutBadger.applyCount(getApplicationContext(), unreadCount + CoreManager.getMissedCallsCount());
        }
    }

    /**
     * Builds one list from the incoming and the outgoing endpoints and inserts it in a single
     * bulkInsert. The preference marks that this initial load has run.
     */
    private void syncAllMessages() {
        List<ContentValues> messages = new ArrayList<>();

        RequestFuture<JSONArray> incomingFuture = RequestFuture.newFuture();
        JsonArrayRequest incomingRequest = new JsonArrayRequest("https://mob-api.brinerex.com/api/sms/in/all", incomingFuture, incomingFuture) {
            @Override
            public Map<String, String> getHeaders() {
                return App.getAuthHeaders();
            }
        };

        App.getInstance().getRequestQueue().add(incomingRequest);
        try {
            JSONArray messagesJson = incomingFuture.get();

            for(int i = 0; i < messagesJson.length(); i++) {
                JSONObject messageObj = messagesJson.optJSONObject(i);
                // Incoming rows get false as the third argument, while outgoing rows get true. The
                // second argument is true for every row, unlike the incremental sync, which sets
                // it only for the active number.
                ContentValues contentValues = MessageStore.buildMessageValuesFromJson(messageObj, true, false);
                messages.add(contentValues);
            }
        } catch(Exception e) {
            Log.e(TAG, "Unable to load incoming messages", e);
        }

        // The outgoing request is sent only after the incoming future has returned, so the two
        // requests run one after the other. A failure of one list does not stop the other.
        RequestFuture<JSONArray> outgoingFuture = RequestFuture.newFuture();
        JsonArrayRequest outgoingRequest = new JsonArrayRequest("https://mob-api.brinerex.com/api/sms/out/all", outgoingFuture, outgoingFuture) {
            @Override
            public Map<String, String> getHeaders() {
                return App.getAuthHeaders();
            }
        };

        App.getInstance().getRequestQueue().add(outgoingRequest);
        try {
            JSONArray messagesJson = outgoingFuture.get();

            for(int i = 0; i < messagesJson.length(); i++) {
                JSONObject messageObj = messagesJson.optJSONObject(i);
                ContentValues contentValues = MessageStore.buildMessageValuesFromJson(messageObj, true, true);
                messages.add(contentValues);
            }
        } catch(Exception e) {
            Log.e(TAG, "Unable to load outgoing messages", e);
        }

        // Inserts whatever was collected; if both requests failed, this is an empty array.
        getContentResolver().bulkInsert(MessagesContract.Messages.CONTENT_URI,
                messages.toArray(new ContentValues[messages.size()]));

        // The flag is written even when both requests failed. commit() writes to storage
        // synchronously before the job ends.
        App.getPreferences().edit().putBoolean("sms_initial_load", true).commit();
    }

    private void showMessageNotification(Map<String, String> messages, int badgeCount) {
        //SMS intent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // The back stack starts at MainActivity with "show_sms". With one sender, MessagesActivity
        // for that number is stacked on top, so Back from the thread returns to the main screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("show_sms", true);
        stackBuilder.addNextIntent(intent);
        if(messages.size() == 1) {
            Intent msgIntent = new Intent(this, MessagesActivity.class);
            String number = messages.keySet().iterator().next();
            msgIntent.putExtra("phoneNumber", number);
            msgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            stackBuilder.addNextIntent(msgIntent);
        }

        //SMS pending intent
        final PendingIntent pendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT);

        // Posted on the "chat" channel. setNumber takes the total unread count, not the number of
        // senders.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "chat")
                .setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notif_sms : R.drawable.ic_notif_sms_white)
                .setNumber(badgeCount)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);

        if(messages.size() == 1) {
            String number = messages.keySet().iterator().next();
            String message = messages.values().iterator().next();

            //Let's try to find the matching contact name.
            String name = null;
            // The lookup prefixes the encoded number with "+". Column 2 of ContactColumns.columns
            // is read as the name, and when no contact matches, the raw number becomes the title.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,"+" + Uri.encode(number));
            Cursor cursor = getContentResolver().query(uri, ContactColumns.columns, null, null, null);

            if (cursor != null && cursor.moveToNext()) {
                name = cursor.getString(2);

                //Next we try to load the contact image.
                if(ContactColumns.photoThumbIndex != -1) {
                    // photoThumbIndex of -1 means the column set has no thumbnail column, so the
                    // photo lookup is skipped.
                    String photo = cursor.getString(ContactColumns.photoThumbIndex);
                    Bitmap bitmap = ContactsHelper.loadContactPhoto(this.getApplicationContext(), photo);
                    if(bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            builder.setContentTitle(name != null ? name : number);
            builder.setContentText(message);
        } else {
            // With several senders, each one gets an inbox line "name: message". The collapsed
            // text lists the names separated by commas.
            StringBuilder namesBuilder = new StringBuilder();
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            for(String number : messages.keySet()) {
                String name = number;
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,"+" + Uri.encode(number));
                Cursor cursor = getContentResolver().query(uri, ContactColumns.columns, null, null, null);

                if (cursor != null) {
                    if(cursor.moveToNext()) {
                        name = cursor.getString(2);
                    }
                    cursor.close();
                }

                if(namesBuilder.length() > 0) {
                    namesBuilder.append(", ");
                }

                namesBuilder.append(name);

                style.addLine(name + ": " + messages.get(number));
            }

            // The title is formatted with the total unread count. For example, three unread
            // messages from two senders format the string with 3.
            builder.setContentTitle(getString(R.string.notification_sms_multiple, badgeCount));
            builder.setContentText(namesBuilder.toString());
            builder.setStyle(style);
        }

        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, builder.build());
    }
}
