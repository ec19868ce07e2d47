/*
 * Serves the message table to other components through the content-resolver interface. A matcher
 * routes each URI either to the raw message rows or to a per-number conversation view. Query
 * cursors are registered for change notification on the requested URI. Each insert, update or
 * delete on messages then notifies both the messages URI and the conversations URI, when a context
 * is available, so conversation lists refresh too. The conversations URI is read-only: insert,
 * update and delete on it throw, as does any unmatched URI.
 */
package com.brinerex.content;

import static com.brinerex.content.DatabaseHelper.MESSAGES_COLUMN_DATE_CREATED;
import static com.brinerex.content.DatabaseHelper.MESSAGES_COLUMN_DRAFT;
import static com.brinerex.content.DatabaseHelper.MESSAGES_COLUMN_NUMBER;
import static com.brinerex.content.DatabaseHelper.MESSAGES_COLUMN_READ;
import static com.brinerex.content.DatabaseHelper.TABLE_MESSAGES;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.brinerex.content.MessagesContract.Conversations;
import com.brinerex.content.MessagesContract.Messages;

public class SmsProvider extends ContentProvider {

    /**
     * Maps the two collection paths under the authority to the integer codes used by the switch
     * statements below. Any other URI yields NO_MATCH and reaches the default branch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int CURSOR_CONVERSATION = 1;
    private static final int CURSOR_MESSAGES = 2;

    static {
        URI_MATCHER.addURI(MessagesContract.AUTHORITY, Conversations.PATH, CURSOR_CONVERSATION);
        URI_MATCHER.addURI(MessagesContract.AUTHORITY, Messages.PATH, CURSOR_MESSAGES);
    }

    private DatabaseHelper dbHelper;

    public SmsProvider() {
    }

    @Override
    public boolean onCreate() {
        // This only constructs the helper. SQLiteOpenHelper opens or creates the database file on
        // the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case CURSOR_CONVERSATION:
                return MessagesContract.CONTENT_TYPE_CONVERSATIONS;
            case CURSOR_MESSAGES:
                return MessagesContract.CONTENT_TYPE_MESSAGES;
            default:
                // Unknown URIs throw instead of returning null.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int match = URI_MATCHER.match(uri);
        Cursor query;
        Context context = getContext();
        assert context != null;

        switch (match) {
            case CURSOR_CONVERSATION:
                // Conversations are the messages grouped by number
                StringBuilder qb = new StringBuilder(120);
                qb.append("SELECT ");
                // A null or empty projection selects every column. Otherwise appendColumns writes
                // the names comma-separated with a trailing space, ready for the FROM that
                // follows.
                if (projection == null || projection.length == 0) {
                    qb.append("* ");
                } else {
                    SQLiteQueryBuilder.appendColumns(qb, projection);
                }
                qb.append("FROM ");
                // The inner query orders rows by read descending, then draft, then date_created
                // ascending. The outer query then collapses them to one row per number.
                qb.append("(SELECT * FROM ");
                qb.append(TABLE_MESSAGES);
                qb.append(" ORDER BY ");
                qb.append(MESSAGES_COLUMN_READ);
                qb.append(" DESC, ");
                qb.append(MESSAGES_COLUMN_DRAFT);
                qb.append(", ");
                qb.append(MESSAGES_COLUMN_DATE_CREATED);
                qb.append(")");
                qb.append(" conversation GROUP BY ");
                qb.append(MESSAGES_COLUMN_NUMBER);

                // The caller's selection becomes a HAVING clause after GROUP BY, so it filters
                // groups rather than individual rows. rawQuery binds selectionArgs to its
                // placeholders. For example, a selection of read = 0 keeps only numbers whose
                // grouped row is unread.
                if (!TextUtils.isEmpty(selection)) {
                    qb.append(" HAVING ").append(selection);
                }
                // The caller's sort order applies to the grouped rows. Without one, SQLite returns
                // the groups in no defined order.
                if (!TextUtils.isEmpty(sortOrder)) {
                    qb.append(" ORDER BY ").append(sortOrder);
                }
                query = db.rawQuery(qb.toString(), selectionArgs);
                // Registers the cursor on the requested URI so its observers hear the notifyChange
                // calls made by insert, update and delete.
                query.setNotificationUri(context.getContentResolver(), uri);
                break;
            case CURSOR_MESSAGES:
                // A plain table query: projection, selection, selectionArgs and sortOrder pass
                // straight through, with no grouping.
                query = db.query(TABLE_MESSAGES, projection, selection, selectionArgs,
                        null, null, sortOrder);
                query.setNotificationUri(context.getContentResolver(), uri);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return query;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        assert db != null;

        long id;
        Uri newUri;
        switch (URI_MATCHER.match(uri)) {
            case CURSOR_CONVERSATION:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            case CURSOR_MESSAGES:
                // insertOrThrow raises SQLException rather than returning -1, for example when
                // number or message is missing and a NOT NULL constraint fails. A repeated
                // server_id replaces the earlier row instead of failing.
                id = db.insertOrThrow(TABLE_MESSAGES, null, values);
                // Appends the new row id to the messages URI; for example, id 42 gives the
                // messages URI followed by /42.
                newUri = Uri.parse(Messages.CONTENT_URI + "/" + id);
                Context context = getContext();
                if (context != null) {
                    // The false flag keeps the change from being pushed to sync adapters.
                    // Conversations are notified too, because a new message can change a
                    // conversation row.
                    context.getContentResolver().notifyChange(uri, null, false);
                    context.getContentResolver()
                            .notifyChange(Conversations.CONTENT_URI, null, false);
                }
                break;
            default:
                throw new UnsupportedOperationException("Not supported on URI uri: " + uri);
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        switch (URI_MATCHER.match(uri)) {
            case CURSOR_CONVERSATION:
                throw new UnsupportedOperationException("Delete not supported on URI: " + uri);
            case CURSOR_MESSAGES:
                // Returns the number of rows removed. A null selection deletes every message.
                count = db.delete(TABLE_MESSAGES, selection, selectionArgs);
                Context context = getContext();
                if (context != null) {
                    context.getContentResolver().notifyChange(uri, null, false);
                    context.getContentResolver()
                            .notifyChange(Conversations.CONTENT_URI, null, false);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        switch (URI_MATCHER.match(uri)) {
            case CURSOR_CONVERSATION:
                throw new UnsupportedOperationException("Update not supported on URI: " + uri);
            case CURSOR_MESSAGES:
                // Returns the number of rows changed. A null selection updates every message.
                count = db.update(TABLE_MESSAGES, values, selection, selectionArgs);
                Context context = getContext();
                if (context != null) {
                    // As on insert and delete, conversations are notified too.
                    context.getContentResolver().notifyChange(uri, null, false);
                    context.getContentResolver()
                            .notifyChange(Conversations.CONTENT_URI, null, false);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return count;
    }
}
