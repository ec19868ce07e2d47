/*
 * Creates and opens the local SQLite database, which holds a single message table. The table and
 * column names are public constants, so SmsProvider builds its SQL from the same strings that
 * define the schema.
 */
package com.brinerex.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DatabaseHelper extends SQLiteOpenHelper {

    public final static String TABLE_MESSAGES = "message";
    public static final String MESSAGES_COLUMN_SERVER_ID = "server_id";
    public static final String MESSAGES_COLUMN_NUMBER = "number";
    public static final String MESSAGES_COLUMN_MESSAGE = "message";
    public static final String MESSAGES_COLUMN_DATE_CREATED = "date_created";
    public static final String MESSAGES_COLUMN_SELF = "self";
    public static final String MESSAGES_COLUMN_READ = "read";
    public static final String MESSAGES_COLUMN_DELETED = "deleted";
    public static final String MESSAGES_COLUMN_DRAFT = "draft";
    private static final String DATABASE_FILE = "brinerex.db";
    /**
     * SQLiteOpenHelper compares this number with the stored one. Raising it makes the framework
     * call onUpgrade on databases created at a lower version.
     */
    private static final int CURRENT_DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_FILE, null, CURRENT_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The framework runs this only when the database file does not exist yet. Because of ON
        // CONFLICT REPLACE, inserting a row whose server_id already exists deletes the old row and
        // stores the new one under a fresh _id. Rows with a null server_id never conflict, since
        // SQLite treats nulls as distinct. deleted and draft default to 0, while self and read
        // stay null unless a value is given.
        sqLiteDatabase.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY," +
                MESSAGES_COLUMN_SERVER_ID + " TEXT, " +
                MESSAGES_COLUMN_NUMBER + " TEXT NOT NULL, " +
                MESSAGES_COLUMN_MESSAGE + " TEXT NOT NULL, " +
                MESSAGES_COLUMN_DATE_CREATED + " INTEGER, " +
                MESSAGES_COLUMN_SELF + " NUMERIC, " +
                MESSAGES_COLUMN_READ + " NUMERIC," +
                MESSAGES_COLUMN_DELETED + " NUMERIC DEFAULT 0," +
                MESSAGES_COLUMN_DRAFT + " NUMERIC DEFAULT 0," +
                "UNIQUE (" + MESSAGES_COLUMN_SERVER_ID + ") ON CONFLICT REPLACE" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

}
