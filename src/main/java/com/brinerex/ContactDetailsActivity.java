/*
 * Lists the phone numbers of one contact, given as a content uri in the intent, with a call and a
 * message button for each number. onCreate reads the contact's id and display name, then queries
 * the phone rows for that id. It skips any number whose normalized form is already shown and, when
 * callable_only is set, any number missing from the stored callable set. The contact photo is
 * loaded last, and the edit menu hands the contact to an external editor.
 */
package com.brinerex;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.core.CoreManager;
import com.brinerex.util.ContactsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class ContactDetailsActivity extends AppCompatActivity {
    /**
     * Used by the queries, the photo and the edit intent.
     */
    private Uri contactUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.applyStoredLocale(this);
        setContentView(R.layout.activity_contact_details);
        ViewGroup numberContainer = (ViewGroup) findViewById(R.id.contact_details_container);
        setSupportActionBar((Toolbar) findViewById(R.id.contact_details_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.contactUri = getIntent().getParcelableExtra("contact_uri");
        // Without a uri there is nothing to show, so the screen closes before any query.
        if (this.contactUri == null) {
            finish();
            return;
        }
        // Defaults to false, so every number of the contact is a candidate.
        boolean callableOnly = getIntent().getBooleanExtra("callable_only", false);
        Cursor contactCursor = getContentResolver().query(this.contactUri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (contactCursor != null) {
            // When the contact row is missing, the cursor is closed and only the photo step runs.
            if (contactCursor.moveToNext()) {
                final String contactId = contactCursor.getString(0);
                setTitle(contactCursor.getString(1));
                // Closed as soon as the id and name are read, before the phone query opens.
                contactCursor.close();
                // The number, its type, its custom label and the normalized number, read as
                // indexes 0 to 3.
                Cursor phoneCursor = getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.NORMALIZED_NUMBER}, Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                if (phoneCursor != null) {
                    // Loaded only when filtering; it stays null otherwise and is never read,
                    // because the check below short-circuits on !callableOnly.
                    Set<String> callableContactsNumbers = callableOnly ? App.getCallableContactsNumbers() : null;
                    Set<String> shownNumbers = new HashSet<>();
                    LayoutInflater inflater = LayoutInflater.from(this);
                    while (phoneCursor.moveToNext()) {
                        final String number = phoneCursor.getString(0);
                        // Normalized number, used to skip duplicates
                        String normalizedNumber = phoneCursor.getString(3);
                        // The callable filter uses the raw number and the duplicate check uses the
                        // normalized one. For two rows with the same normalized number, the first
                        // is shown and the second is skipped. HashSet accepts null, so among rows
                        // with no normalized number only the first is shown.
                        if ((!callableOnly || callableContactsNumbers.contains(number)) && !shownNumbers.contains(normalizedNumber)) {
                            shownNumbers.add(normalizedNumber);
                            // Phone.getTypeLabel uses the custom label when the type is custom,
                            // and the resource text for the type otherwise.
                            CharSequence typeLabel = Phone.getTypeLabel(getResources(), phoneCursor.getInt(1), phoneCursor.getString(2));
                            View row = inflater.inflate(R.layout.item_contact_details_number, numberContainer, false);
                            ((TextView) row.findViewById(R.id.contact_details_number)).setText(number);
                            ((TextView) row.findViewById(R.id.contact_details_number_type)).setText(typeLabel);
                            // Each listener captures its own row's final number.
                            row.findViewById(R.id.contact_details_call).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CoreManager.getInstance().newOutgoingCall(number, true);
                                }
                            });
                            row.findViewById(R.id.contact_details_sms).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ContactDetailsActivity.this, MessagesActivity.class);
                                    intent.putExtra("phoneNumber", number);
                                    ContactDetailsActivity.this.startActivity(intent);
                                }
                            });
                            numberContainer.addView(row);
                        }
                    }
                    phoneCursor.close();
                }
            } else {
                contactCursor.close();
            }
        }
        ImageView imageView = (ImageView) findViewById(R.id.contact_details_image);
        // Runs even when the contact query found nothing, since it only needs the uri.
        InputStream photoStream = ContactsHelper.openContactPhotoStream(this, this.contactUri);
        if (photoStream != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), BitmapFactory.decodeStream(photoStream));
            drawable.setCircular(true);
            imageView.setImageDrawable(drawable);
            try {
                photoStream.close();
            } catch (IOException e) {}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() != R.id.menu_contact_edit) {
            return super.onOptionsItemSelected(item);
        } else {
            Intent editIntent = ContactsHelper.createEditContactIntent(this.contactUri);
            // Starts the editor only if some app can handle the intent, and closes this screen
            // after starting it; the item counts as handled either way.
            if (editIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(editIntent);
                finish();
            }
            return true;
        }
    }
}
