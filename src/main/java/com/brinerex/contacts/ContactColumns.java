/*
 * Picks, once at class load, the Contacts query columns for the running API level, then derives a
 * phone projection and a name-search selection from them. Level 11 and up adds a photo-thumbnail
 * column.
 */
package com.brinerex.contacts;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.Arrays;

@SuppressLint("InlinedApi")
public class ContactColumns {
	public static String[] columns;
	public static int photoThumbIndex;
	public static int columnCount;

	public static final String phoneProjection[];
	public static final String displayNameColumn;
	public final static String phoneSelection;
	
	static {
		if (Build.VERSION.SDK_INT >= 11) {
			columns = new String[] {
				Contacts._ID,
				Contacts.LOOKUP_KEY,
				Build.VERSION.SDK_INT >= 11 ? 
						Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME,
				Build.VERSION.SDK_INT >= 11 ? 
						Contacts.PHOTO_THUMBNAIL_URI: Contacts._ID
			};
			// The thumbnail is the last slot, index 3 of 4.
			photoThumbIndex = 3;
			columnCount = 4;
		} else {
			columns = new String[] {
				Contacts._ID,
				Contacts.LOOKUP_KEY,
				Build.VERSION.SDK_INT >= 11? 
						Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME
			};
			columnCount = 3;
			// -1 means there is no photo column, so check it before reading a cursor.
			photoThumbIndex = -1;
		}
		// Contact columns followed by the phone number in the extra slot
		phoneProjection = Arrays.copyOf(columns, columns.length + 1);
		// The number lands at index columnCount: 4 on level 11 and up, 3 below.
		phoneProjection[columns.length] =  Phone.NUMBER;

		displayNameColumn = Build.VERSION.SDK_INT >= 11? 
				Contacts.DISPLAY_NAME_PRIMARY : Contacts.DISPLAY_NAME;

		// Takes one bind argument, the LIKE pattern, and keeps only contacts that have a phone
		// number.
		phoneSelection =  displayNameColumn
			+ " LIKE ? AND " + Phone.HAS_PHONE_NUMBER + "=1";
	}
}
