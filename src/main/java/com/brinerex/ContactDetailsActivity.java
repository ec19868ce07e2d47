package com.brinerex;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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

/**
 * Lists the phone numbers of one contact with call and SMS buttons. With callable_only set, only
 * numbers in the stored callable set are listed.
 */
public class ContactDetailsActivity extends AppCompatActivity {
    private Uri contactUri;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        App.applyStoredLocale(this);
        setContentView((int) R.layout.activity_contact_details);
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.contact_details_container);
        setSupportActionBar((Toolbar) findViewById(R.id.contact_details_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.contactUri = (Uri) getIntent().getParcelableExtra("contact_uri");
        // Without a contact_uri there is nothing to show.
        if (this.contactUri == null) {
            finish();
            return;
        }
        boolean booleanExtra = getIntent().getBooleanExtra("callable_only", false);
        // Columns are read by position: 0 is _id, 1 is display_name.
        Cursor query = getContentResolver().query(this.contactUri, new String[]{"_id", "display_name"}, null, null, null);
        if (query != null) {
            if (query.moveToNext()) {
                final String string = query.getString(0);
                setTitle(query.getString(1));
                // The first cursor is closed before the phone query. If it had no row, the else
                // branch closes it.
                query.close();
                // In ContactsContract.Phone, data1 is the number, data2 the type, data3 the custom
                // label and data4 the normalized number. They are read as indexes 0 to 3.
                Cursor query2 = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data1", "data2", "data3", "data4"}, "contact_id = ?", new String[]{string}, null);
                if (query2 != null) {
                    // Loaded only when filtering. When callable_only is false it stays null and is
                    // never read, because the check short-circuits.
                    Set<String> callableContactsNumbers = booleanExtra ? App.getCallableContactsNumbers() : null;
                    HashSet hashSet = new HashSet();
                    LayoutInflater from = LayoutInflater.from(this);
                    while (query2.moveToNext()) {
                        final String string2 = query2.getString(0);
                        // Normalized number, used to skip duplicates
                        String string3 = query2.getString(3);
                        // The callable set is matched against the number exactly as stored. Of
                        // rows sharing a normalized number, only the first is shown.
                        if ((!booleanExtra || callableContactsNumbers.contains(string2)) && !hashSet.contains(string3)) {
                            hashSet.add(string3);
                            CharSequence typeLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), query2.getInt(1), query2.getString(2));
                            View inflate = from.inflate((int) R.layout.item_contact_details_number, viewGroup, false);
                            ((TextView) inflate.findViewById(R.id.contact_details_number)).setText(string2);
                            ((TextView) inflate.findViewById(R.id.contact_details_number_type)).setText(typeLabel);
                            inflate.findViewById(R.id.contact_details_call).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CoreManager.getInstance().newOutgoingCall(string2, true);
                                }
                            });
                            inflate.findViewById(R.id.contact_details_sms).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ContactDetailsActivity.this, MessagesActivity.class);
                                    intent.putExtra("phoneNumber", string2);
                                    ContactDetailsActivity.this.startActivity(intent);
                                }
                            });
                            viewGroup.addView(inflate);
                        }
                    }
                    query2.close();
                }
            } else {
                query.close();
            }
        }
        ImageView imageView = (ImageView) findViewById(R.id.contact_details_image);
        InputStream openContactPhotoStream = ContactsHelper.openContactPhotoStream(this, this.contactUri);
        if (openContactPhotoStream != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), BitmapFactory.decodeStream(openContactPhotoStream));
            drawable.setCircular(true);
            imageView.setImageDrawable(drawable);
            try {
                openContactPhotoStream.close();
            } catch (IOException e) {}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (menuItem.getItemId() != R.id.menu_contact_edit) {
            return super.onOptionsItemSelected(menuItem);
        } else {
            Intent createEditContactIntent = ContactsHelper.createEditContactIntent(this.contactUri);
            // Nothing happens when no activity handles the edit intent, but the item still counts
            // as handled.
            if (createEditContactIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(createEditContactIntent);
                finish();
            }
            return true;
        }
    }
}
