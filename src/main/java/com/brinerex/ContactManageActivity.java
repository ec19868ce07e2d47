/*
 * A form for creating a new contact from a first name, a last name, one to five phone number
 * fields and an optional photo. The first number field is prefilled from the new_phone_number
 * extra, and the add button appends more fields up to five. Save collects the non-empty numbers
 * and passes them to ContactsHelper.addContact, closing the screen on success or showing a toast
 * on failure. The photo is picked through an ACTION_GET_CONTENT request and arrives in
 * onActivityResult. onDestroy releases the views and recycles the bitmap.
 */
package com.brinerex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinerex.util.BitmapUtils;
import com.brinerex.util.ContactsHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactManageActivity extends AppCompatActivity {
    /**
     * The first entry is the field from the layout and the rest come from addNumberField; its size
     * enforces the limit of five.
     */
    private List<TextView> numberViews = new ArrayList<>();
    /**
     * null until a photo is picked, and passed to addContact as it is; onDestroy recycles it.
     */
    private Bitmap photoBitmap;
    private ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.applyStoredLocale(this);
        setContentView(R.layout.activity_manage_contact);
        setSupportActionBar((Toolbar) findViewById(R.id.manage_contact_toolbar));
        setTitle(R.string.contact_add_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final TextView firstNameView = (TextView) findViewById(R.id.add_contact_first_name);
        final TextView lastNameView = (TextView) findViewById(R.id.add_contact_last_name);
        this.photoView = (ImageView) findViewById(R.id.manage_contact_photo);
        TextView firstNumberView = (TextView) findViewById(R.id.add_contact_number_input);
        // A missing extra leaves the first field empty.
        firstNumberView.setText(getIntent().getStringExtra("new_phone_number"));
        // Added to the list so the save loop reads it and it counts toward the limit.
        this.numberViews.add(firstNumberView);
        final ViewGroup numberContainer = (ViewGroup) findViewById(R.id.add_contact_number_container);
        final LayoutInflater inflater = LayoutInflater.from(this);
        findViewById(R.id.manage_contact_number_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At most five phone number fields
                if (ContactManageActivity.this.numberViews.size() < 5) {
                    // The layout's field counts too, so at most four fields can be added.
                    ContactManageActivity.this.addNumberField(inflater, numberContainer, null);
                }
            }
        });
        findViewById(R.id.manage_contact_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String firstName = firstNameView.getText().toString();
                String lastName = lastNameView.getText().toString();
                // Empty fields are dropped, e.g. five fields with two filled give two numbers.
                List<String> numbers = new ArrayList<>(ContactManageActivity.this.numberViews.size());
                for (TextView numberView : ContactManageActivity.this.numberViews) {
                    String number = numberView.getText().toString();
                    if (!TextUtils.isEmpty(number)) {
                        numbers.add(number);
                    }
                }
                // The names are passed even when empty; only a false result keeps the screen open.
                if (ContactsHelper.addContact(ContactManageActivity.this, firstName, lastName, ContactManageActivity.this.photoBitmap, numbers)) {
                    ContactManageActivity.this.finish();
                } else {
                    Toast.makeText(ContactManageActivity.this, R.string.contact_add_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        View.OnClickListener photoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Request code 1 is the one onActivityResult checks for.
                ContactManageActivity.this.startActivityForResult(intent, 1);
            }
        };
        // Both the label and the image open the same picker.
        findViewById(R.id.manage_contact_photo_text).setOnClickListener(photoClickListener);
        this.photoView.setOnClickListener(photoClickListener);
    }

    /**
     * The add button passes a null number, which leaves the new field empty.
     */
    private void addNumberField(LayoutInflater inflater, ViewGroup container, String number) {
        EditText numberInput = (EditText) inflater.inflate(R.layout.item_phone_number, container, false);
        numberInput.setText(number);
        this.numberViews.add(numberInput);
        container.addView(numberInput);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the photo picker started with request code 1
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Reached only for RESULT_OK with data, so a cancelled pick keeps the current photo.
            this.photoBitmap = BitmapUtils.loadBitmap(this, data.getData());
            // Shows the newly loaded bitmap in the photo view.
            BitmapUtils.displayBitmap(this.photoView, this.photoBitmap);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the references to the number fields before the activity goes away.
        if (this.numberViews != null) {
            this.numberViews.clear();
        }
        this.numberViews = null;
        if (this.photoBitmap != null) {
            // Frees the pixel memory; a recycled bitmap cannot be drawn again, so the field is
            // cleared.
            this.photoBitmap.recycle();
            this.photoBitmap = null;
        }
        this.photoView = null;
        super.onDestroy();
    }
}
