/*
 * Builds and updates message rows in the app's messages content provider. Row values come either
 * from explicit arguments or from a server JSON object, stored under server_id, number, message,
 * read, self and date_created. Marking a conversation read also sets the launcher badge to the
 * unread messages plus the missed calls. That count is read right after the update, so the update
 * must come first.
 */
package com.brinerex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.brinerex.content.MessagesContract;
import com.brinerex.core.CoreManager;

import java.util.Date;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class MessageStore {

    /**
     * Shorthand for a message that is both read and sent by the user.
     */
    public static ContentValues buildMessageValues(String id, String number,
                                                   String text, Date createTime) {
        return buildMessageValues(id, number, text, createTime, true, true);
    }

    public static ContentValues buildMessageValues(String id, String number,
                                                   String text, Date createTime, boolean isRead, boolean isSelf) {
        ContentValues values = new ContentValues();
        values.put("server_id", id);
        values.put("number", number);
        values.put("message", text);
        values.put("read", isRead);
        values.put("self", isSelf);
        // date_created is stored as epoch milliseconds and is left out when no time is given.
        if (createTime != null)
            values.put("date_created", createTime.getTime());
        return values;
    }

    public static ContentValues buildMessageValuesFromJson(JSONObject json, boolean isRead, boolean isSelf) {
        // For outgoing messages (isSelf) the other party's number comes from To, otherwise from
        // From. Missing keys give empty strings, and a Time that cannot be parsed leaves
        // date_created out.
        return buildMessageValues(json.optString("MessageID"),
                json.optString(isSelf ? "To" : "From"),
                json.optString("Message"), DateUtils.parseDefaultDate(json.optString("Time")), isRead, isSelf);
    }

    public static void markAsRead(Context context, String number) {
        ContentValues cv = new ContentValues();
        cv.put("read", true);
        String where = "number=? and read=?";
        // The "0" argument matches only the unread rows for this number.
        String[] selectionArgs = new String[] { number, "0" };
        context.getContentResolver().update(MessagesContract.Messages.CONTENT_URI,
                cv, where, selectionArgs);

        int unreadCount = getUnreadCount(context);
        // The badge shows total unread messages across all numbers plus missed calls; for example,
        // 3 unread and 2 missed calls show 5.
        ShortcutBadger.applyCount(context, unreadCount + CoreManager.getMissedCallsCount());
    }

    /**
     * Counts unread rows over the whole table and returns 0 when the query gives no cursor.
     */
    public static int getUnreadCount(Context context) {
        Cursor cursor = context.getContentResolver().query(
                MessagesContract.Messages.CONTENT_URI,
                new String[] { "_id" },
                "read=?",
                new String[] { "0" }, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }
}
