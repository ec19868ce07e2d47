/*
 * Reads and writes the device's contacts through the ContactsContract provider. The photo helpers
 * turn a stored photo URI string or a contact URI into a Bitmap or a raw stream, and they swallow
 * lookup failures and return null. addContact builds a single batch: the raw contact insert comes
 * first, and every data row points back to it for the name, the optional photo and the phone
 * numbers. getContactPhones lists one number for each distinct normalized form under a contact id.
 */
package com.brinerex.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.brinerex.R;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsHelper {

    /**
     * Returns null for a null string, for a missing photo, or for a file that BitmapFactory cannot
     * decode.
     */
    public static Bitmap loadContactPhoto(Context context, String uriStr) {
        if (uriStr == null)
            return null;

        Bitmap photo = null;
        AssetFileDescriptor fd = null;
        try {
            Uri photoUri;
            // On API 11 and newer the string is taken as a full photo URI. On older platforms it
            // is treated as a contact id, and that contact's photo sub-directory is used.
            if (Build.VERSION.SDK_INT >= 11) {
                photoUri = Uri.parse(uriStr);
            } else {
                Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, uriStr);
                photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            }

            // Throws FileNotFoundException when the contact has no photo; the catch below leaves
            // photo null.
            fd = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            if (fd != null) {
                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                if (fileDescriptor != null)
                    photo = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
            }
        } catch (FileNotFoundException e) {
            // contact has no photo
        } finally {
            // The descriptor is closed on every path, after any decode has already finished; an
            // IOException on close is ignored.
            try {
                if (fd != null)
                    fd.close();
            } catch (IOException e) {}
        }
        return photo;
    }

    /**
     * Returns null when the contact has no photo or when opening throws, because every exception
     * is swallowed.
     */
    public static InputStream openContactPhotoStream(Context context, Uri contactUri) {
        InputStream photoStream = null;
        try {
            // On API 14 and newer the three-argument overload passes true to prefer the
            // high-resolution photo; older platforms only have the two-argument form.
            if (Build.VERSION.SDK_INT >= 14) {
                photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
            } else {
                photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
            }
        } catch (Exception e) {}
        return photoStream;
    }

    /**
     * Returns false if applyBatch throws any exception and true otherwise.
     */
    public static boolean addContact(Context context, String contactFirstName,
                                    String contactLastName, Bitmap contactPhoto, List<String> phoneNumbers) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Operation 0 creates the raw contact with a null account type and name. Each later insert
        // back-references index 0 to get the new raw contact id, so this insert must stay first in
        // the list.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.GIVEN_NAME, contactFirstName)
                .withValue(StructuredName.FAMILY_NAME, contactLastName)
                .build());

        if (contactPhoto != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The photo is stored as a JPEG blob at quality 80.
            contactPhoto.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] photo = stream.toByteArray();
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE)
                    .withValue(Photo.PHOTO, photo)
                    .build());
        }

        // Each number is stored as TYPE_CUSTOM, labelled with the app_name string resource; an
        // empty list adds no phone rows.
        for (String phone: phoneNumbers) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone)
                    .withValue(Phone.TYPE, Phone.TYPE_CUSTOM)
                    .withValue(Phone.LABEL, context.getResources().getString(R.string.app_name))
                    .build());
        }

        try {
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Opens the contact editor for the given contact; the finishActivityOnSaveCompleted extra asks
     * the editor to close after saving, so the user comes back to the caller.
     */
    public static Intent createEditContactIntent(Uri contactUri) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        return intent;
    }

    /**
     * Returns null if the query gives no cursor; otherwise it returns an array of raw numbers in
     * cursor order, which may be empty.
     */
    public static String[] getContactPhones(Context context, String contactId) {
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
                        },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{contactId}, null);
        if (cursor != null) {
            List<String> phones = new ArrayList<>(cursor.getCount());
            Set<String> phoneSet = new HashSet<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Duplicates are found by the normalized number in column 1, but the first raw
                // number from column 0 is kept. For example, "061 1111" and "0611111" with the
                // same normalized form give only "061 1111". Rows with a null normalized form also
                // collapse to the first such row.
                String normalizedPhone = cursor.getString(1);
                if (phoneSet.contains(normalizedPhone))
                    continue;
                phoneSet.add(normalizedPhone);
                phones.add(cursor.getString(0));
            }
            // Closed once every row is read, before the array is built.
            cursor.close();
            return phones.toArray(new String[phones.size()]);
        }
        return null;
    }
}
