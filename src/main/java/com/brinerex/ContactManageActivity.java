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

/**
 * Form for a new contact with up to five number fields. The first field is prefilled from the
 * new_phone_number extra.
 */
public class ContactManageActivity extends AppCompatActivity {
    private List<TextView> numberViews = new ArrayList();
    private Bitmap photoBitmap;
    private ImageView photoView;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        App.applyStoredLocale(this);
        setContentView((int) R.layout.activity_manage_contact);
        setSupportActionBar((Toolbar) findViewById(R.id.manage_contact_toolbar));
        setTitle(R.string.contact_add_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        final TextView textView = (TextView) findViewById(R.id.add_contact_first_name);
        final TextView textView2 = (TextView) findViewById(R.id.add_contact_last_name);
        this.photoView = (ImageView) findViewById(R.id.manage_contact_photo);
        TextView textView3 = (TextView) findViewById(R.id.add_contact_number_input);
        textView3.setText(getIntent().getStringExtra("new_phone_number"));
        // The prefilled field counts toward the limit of five.
        this.numberViews.add(textView3);
        final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.add_contact_number_container);
        final LayoutInflater from = LayoutInflater.from(this);
        findViewById(R.id.manage_contact_number_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At most five phone number fields
                if (ContactManageActivity.this.numberViews.size() < 5) {
                    ContactManageActivity.this.addNumberField(from, viewGroup, null);
                }
            }
        });
        findViewById(R.id.manage_contact_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names are passed as typed, even if empty. Empty number fields are left out.
                String charSequence = textView.getText().toString();
                String charSequence2 = textView2.getText().toString();
                ArrayList arrayList = new ArrayList(ContactManageActivity.this.numberViews.size());
                for (TextView textView : ContactManageActivity.this.numberViews) {
                    String charSequence3 = textView.getText().toString();
                    if (!TextUtils.isEmpty(charSequence3)) {
                        arrayList.add(charSequence3);
                    }
                }
                // photoBitmap stays null until a photo has been picked.
                if (ContactsHelper.addContact(ContactManageActivity.this, charSequence, charSequence2, ContactManageActivity.this.photoBitmap, arrayList)) {
                    // The screen closes only on success. On failure it stays open with its input
                    // and shows a toast.
                    ContactManageActivity.this.finish();
                } else {
                    Toast.makeText(ContactManageActivity.this, (int) R.string.contact_add_failed, 0).show();
                }
            }
        });
        View.OnClickListener photoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.intent.action.GET_CONTENT");
                intent.setType("image/*");
                // Request code 1 is the one onActivityResult checks.
                ContactManageActivity.this.startActivityForResult(intent, 1);
            }
        };
        ((TextView) findViewById(R.id.manage_contact_photo_text)).setOnClickListener(photoClickListener);
        this.photoView.setOnClickListener(photoClickListener);
    }

    private void addNumberField(LayoutInflater layoutInflater, ViewGroup viewGroup, String str) {
        EditText editText = (EditText) layoutInflater.inflate((int) R.layout.item_phone_number, viewGroup, false);
        editText.setText(str);
        this.numberViews.add(editText);
        viewGroup.addView(editText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // Result of the photo picker started with request code 1
        if (i == 1 && i2 == -1 && intent != null) {
            // Reached only for RESULT_OK (-1) with data, so a cancelled pick keeps the current
            // photo.
            this.photoBitmap = BitmapUtils.loadBitmap(this, intent.getData());
            BitmapUtils.displayBitmap(this.photoView, this.photoBitmap);
        }
    }

    @Override
    protected void onDestroy() {
        // numberViews is set to null here, so the click listeners must not run after destroy.
        List<TextView> list = this.numberViews;
        if (list != null) {
            list.clear();
        }
        this.numberViews = null;
        Bitmap bitmap = this.photoBitmap;
        if (bitmap != null) {
            // A recycled bitmap can no longer be drawn, so the reference is cleared along with
            // photoView.
            bitmap.recycle();
            this.photoBitmap = null;
        }
        this.photoView = null;
        super.onDestroy();
    }
}
