// Stand-in for the phone's contacts provider (stubs/): authority com.android.contacts on an in-memory SQLite database, with the URIs the app uses.
package com.brinerex.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each raw contact is its own contact (same _id). Its name, photo and numbers are rows of data,
 * and the views below give them the columns of Contacts, Phone and PhoneLookup. A contact's
 * lookup key is its id.
 */
public class ContactsProviderStub extends ContentProvider {
    private static final String NAME = "'" + StructuredName.CONTENT_ITEM_TYPE + "'";
    private static final String PHOTO = "'" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
    private static final String PHONE = "'" + Phone.CONTENT_ITEM_TYPE + "'";

    /** The side, in pixels, of the square photo that addPhoto gives. */
    public static final int PHOTO_SIZE = 40;

    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, PHONE_LOOKUP = 4, PHONES = 5,
            PHONES_FILTER = 6, PROFILE_DATA = 7, RAW_CONTACTS = 8, DATA = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACT);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/#/display_photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*/#/display_photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(a, "profile/data", PROFILE_DATA);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "data", DATA);
    }

    private SQLiteDatabase db;

    /**
     * Registers a new, empty provider for com.android.contacts in the running test's phone.
     */
    public static ContactsProviderStub register() {
        return Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    /**
     * Adds a contact with its display name and mobile numbers through the phone's content
     * resolver, as the phone's contacts app would. Returns the contact's id.
     */
    public static long addContact(String name, String... numbers) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(Data.CONTENT_URI, values);
        for (String number : numbers) {
            values = new ContentValues();
            values.put(Data.RAW_CONTACT_ID, id);
            values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, number);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            resolver.insert(Data.CONTENT_URI, values);
        }
        return id;
    }

    /** Gives the contact a square JPEG photo, as the phone's contacts app would. */
    public static void addPhoto(long id) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(PHOTO_SIZE, PHOTO_SIZE, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, jpeg.toByteArray());
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1, data2, data3, data4, data15 BLOB)");
                // The name is the structured name's display name, else given and family name, else
                // the first number.
                db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, CAST(r._id AS TEXT) AS lookup,"
                        + " COALESCE((SELECT COALESCE(data1, NULLIF(TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')), ''))"
                        + " FROM data WHERE raw_contact_id = r._id AND mimetype = " + NAME + " LIMIT 1),"
                        + " (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = " + PHONE + " LIMIT 1)) AS display_name,"
                        + " (SELECT 'content://" + ContactsContract.AUTHORITY + "/contacts/' || r._id || '/photo' FROM data"
                        + " WHERE raw_contact_id = r._id AND mimetype = " + PHOTO + " AND data15 IS NOT NULL) AS photo_thumb_uri,"
                        + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = " + PHONE + ") AS has_phone_number"
                        + " FROM raw_contacts r");
                db.execSQL("CREATE VIEW phones AS SELECT d._id AS _id, c._id AS contact_id, c._id AS raw_contact_id,"
                        + " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, c.lookup AS lookup,"
                        + " c.display_name AS display_name, c.photo_thumb_uri AS photo_thumb_uri, c.has_phone_number AS has_phone_number"
                        + " FROM data d JOIN contacts c ON c._id = d.raw_contact_id WHERE d.mimetype = " + PHONE);
                db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, _id AS data_id, data1 AS number, data2 AS type,"
                        + " data3 AS label, data4 AS normalized_number, lookup, display_name, photo_thumb_uri FROM phones");
                db.execSQL("CREATE VIEW photos AS SELECT raw_contact_id AS _id, data15 FROM data"
                        + " WHERE mimetype = " + PHOTO + " AND data15 IS NOT NULL");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                cursor = select("contacts", projection, null, null, selection, selectionArgs, sortOrder);
                break;
            case CONTACT:
                // For a lookup URI the key segment is ignored and only the trailing id picks the
                // row, whereas the real provider also resolves the contact by its lookup key.
                cursor = select("contacts", projection, "_id = ?", new String[]{uri.getLastPathSegment()},
                        selection, selectionArgs, sortOrder);
                break;
            case CONTACT_PHOTO:
                cursor = select("photos", projection, "_id = ?", new String[]{contactIdOfPhoto(uri)},
                        selection, selectionArgs, sortOrder);
                break;
            case PHONE_LOOKUP:
                // Numbers match as the phone matches them: formatting, a leading + with the
                // country code or a trunk 0 aside.
                String number = uri.getLastPathSegment();
                List<String> ids = new ArrayList<>();
                try (Cursor phones = db.rawQuery("SELECT _id, data1 FROM phones", null)) {
                    while (phones.moveToNext()) {
                        if (PhoneNumberUtils.compare(number, phones.getString(1))) {
                            ids.add(phones.getString(0));
                        }
                    }
                }
                String[] marks = new String[ids.size()];
                Arrays.fill(marks, "?");
                cursor = select("phone_lookup", projection, "data_id IN (" + String.join(",", marks) + ")",
                        ids.toArray(new String[0]), selection, selectionArgs, sortOrder);
                break;
            case PHONES:
                cursor = select("phones", projection, null, null, selection, selectionArgs, sortOrder);
                break;
            case PHONES_FILTER:
                // A word of the name starting with the filter, or a number holding it; an empty
                // filter matches nothing.
                String filter = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
                cursor = select("phones", projection,
                        "? != '' AND (display_name LIKE ? OR display_name LIKE ? OR data1 LIKE ?)",
                        new String[]{filter, filter + "%", "% " + filter + "%", "%" + filter + "%"},
                        selection, selectionArgs, sortOrder);
                break;
            case PROFILE_DATA:
                // The phone's owner has no profile.
                cursor = new MatrixCursor(projection != null ? projection : new String[]{Data._ID});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    private Cursor select(String table, String[] projection, String where, String[] whereArgs,
                          String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        if (whereArgs != null) args.addAll(Arrays.asList(whereArgs));
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        }
        return db.query(table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    private static String contactIdOfPhoto(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(segments.size() - 2);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri inserted;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                inserted = ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", "account_type", values));
                break;
            case DATA:
                values = new ContentValues(values);
                if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE)) && values.getAsString(Phone.NUMBER) != null) {
                    // Only formatting is stripped here, whereas the real provider stores the E.164
                    // form, adding the country code from the phone's country.
                    values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.normalizeNumber(values.getAsString(Phone.NUMBER)));
                }
                // The row is stored as given, with no check that raw_contact_id is set or names an
                // existing raw contact; the real provider requires raw_contact_id and, for a
                // photo, also shrinks the image to a thumbnail.
                inserted = ContentUris.withAppendedId(Data.CONTENT_URI, db.insertOrThrow("data", null, values));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return inserted;
    }

    /**
     * The photo of a contact (its photo or display_photo URI), from a file of the phone's cache.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        byte[] photo = null;
        // Both the photo and display_photo URIs give the same stored bytes here, while the real
        // provider keeps a small thumbnail and a larger display photo apart.
        try (Cursor cursor = db.rawQuery("SELECT data15 FROM photos WHERE _id = ?", new String[]{contactIdOfPhoto(uri)})) {
            if (cursor.moveToFirst()) photo = cursor.getBlob(0);
        }
        if (photo == null) {
            throw new FileNotFoundException("No photo for " + uri);
        }
        try {
            File file = File.createTempFile("photo", ".jpg", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return descriptor;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the real provider answers each known URI with its MIME type, such as
        // the contact directory and item types.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while the real provider supports updating contacts and data
        // rows.
        throw new UnsupportedOperationException("Not used by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws here, while the real provider supports deleting contacts and data
        // rows.
        throw new UnsupportedOperationException("Not used by the app");
    }
}
