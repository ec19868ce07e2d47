/*
 * Shows the conversation with one phone number, sends new texts to it, and keeps unsent text as a
 * draft row in the messages provider. onCreate resolves and normalizes the number and looks up
 * names and photos. It then starts loader 0 for the conversation and loader 1 for the draft. The
 * draft id, found by loader 1 or created in onPause, is shared with onPause, which inserts,
 * updates or deletes that row. While the activity is resumed, MessagesService.activeNumber holds
 * this number.
 */
package com.brinerex;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.Profile;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brinerex.adapter.MessageAdapter;
import com.brinerex.contacts.ContactColumns;
import com.brinerex.content.MessagesContract.Messages;
import com.brinerex.core.CoreManager;
import com.brinerex.services.MessagesService;
import com.brinerex.util.MessageStore;
import com.brinerex.util.PhoneNumberFormatter;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, MessageAdapter.MessageListener {
    /**
     * The normalized number used for every query, insert and request; the title and the contact
     * lookup put a plus in front of it.
     */
    private String phoneNumber;
    /**
     * The _id of this conversation's draft row, or -1 when none is known.
     */
    private long draftId = -1;

    private MessageAdapter messagesAdapter;
    private EditText messageInput;
    private View progressView;
    private TextView counterView;
    /**
     * Set once the first draft has been copied into the input, so later results from loader 1 do
     * not replace what the user typed.
     */
    private boolean draftLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.applyStoredLocale(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        String contactName = null;
        String contactThumbUri = null;

        // Check for intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            phoneNumber = extras.getString("phoneNumber");
            contactName = extras.getString("contactName");
            contactThumbUri = extras.getString("thumbUri");
        }

        // Without an extra, the number comes from a data URI such as "smsto:123", and its
        // six-character "smsto:" prefix is cut off; any other data closes the activity.
        if (phoneNumber == null) {
            String intentData = Uri.decode(getIntent().getDataString());
            if (!intentData.startsWith("smsto:")) {
                finish();
                return;
            }
            phoneNumber = intentData.substring(6);
        }
        phoneNumber = PhoneNumberFormatter.normalizePhoneNumber(this, phoneNumber);
        Log.i("MessagesActivity", "Number: " + phoneNumber);
        // A number that normalizes to null is refused, and the activity closes before any view is
        // set up.
        if (phoneNumber == null) {
            Toast.makeText(this, R.string.messages_number_not_allowed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Load own profile thumb uri
        String userThumbUri = null;
        // The thumbnail of the device owner's profile is taken from the first row only and is
        // passed to the adapter with the contact's thumbnail; the cursor is closed either way.
        Uri uri = Uri.withAppendedPath(Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        Cursor cursor = getContentResolver().query(uri, new String[] {Phone.PHOTO_THUMBNAIL_URI}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()){
                userThumbUri = cursor.getString(0);
            }
            cursor.close();
        }

        // Look up associated contact
        if (contactName == null) {
            // This runs only when no name came with the intent. The first matching contact
            // supplies the name from column 2 and, when ContactColumns has a thumbnail column
            // (index not -1), its photo.
            uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode("+" + phoneNumber));
            cursor = getContentResolver().query(uri, ContactColumns.columns, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    contactName = cursor.getString(2);
                    if (ContactColumns.photoThumbIndex != -1) {
                        contactThumbUri = cursor.getString(ContactColumns.photoThumbIndex);
                    }
                }
                cursor.close();
            }
        }

        setContentView(R.layout.activity_messages);

        Toolbar toolbar = (Toolbar) findViewById(R.id.messages_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The title falls back to the plus-prefixed number when no contact name is known.
            getSupportActionBar().setTitle(contactName != null ? contactName : "+" + phoneNumber);
        }

        RecyclerView messagesList = (RecyclerView) findViewById(R.id.messages_list);
        messagesList.setHasFixedSize(true);
        // With reverseLayout, adapter position 0 sits at the bottom; loader 0 sorts newest first,
        // so the newest message appears at the bottom next to the input.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        messagesList.setLayoutManager(layoutManager);
        messagesAdapter = new MessageAdapter(this, userThumbUri, contactThumbUri);
        messagesList.setAdapter(messagesAdapter);

        counterView = (TextView) findViewById(R.id.messages_counter);
        counterView.setText("0/160");

        messageInput = (EditText) findViewById(R.id.messages_input);
        messageInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(800)});
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This is the same counter as in MessageComposeActivity: 161 characters show
                // "1/160 (2)", and 320 show "160/160 (2)".
                int length = messageInput.getText().length();
                int messages = length / 160 + 1;
                int rest = length % 160;

                if (messages > 1 && rest == 0) {
                    messages -= 1;
                    rest = 160;
                }

                if (messages == 1) {
                    counterView.setText(rest + "/160");
                } else {
                    counterView.setText(rest + "/160 (" + messages + ")");
                }
            }
        });
        progressView = findViewById(R.id.message_progress);

        findViewById(R.id.messages_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String body = messageInput.getText().toString();
                if (!TextUtils.isEmpty(body)) {
                    sendMessage(body);
                }
            }
        });

        // Loader 0 feeds the message list and loader 1 the draft. Both filter by phoneNumber, so
        // they start only after it has been resolved above.
        getSupportLoaderManager().initLoader(0, null, this);
        getSupportLoaderManager().initLoader(1, null, this);
    }

    private void sendMessage(final String body) {
        progressView.setVisibility(View.VISIBLE);

        JSONObject json = new JSONObject();
        try {
            json.put("Txt", body);
            // The body has the same shape as a group send, with this number as the only entry in
            // To.
            json.put("To", new JSONArray(Collections.singletonList(phoneNumber)));
        } catch (JSONException e) {
            return;
        }

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://mob-api.app.example/api/sms/out", json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressView.setVisibility(View.GONE);
                        if (response != null) {
                            // Only an object keyed by this number that carries an id counts as
                            // sent; any other reply shows a server error and keeps the typed text.
                            JSONObject status = response.optJSONObject(phoneNumber);
                            if (status != null) {
                                String id = status.optString("id", null);
                                if (id != null) {
                                    Date date;
                                    long time = status.optLong("timestamp", -1);
                                    if (time != -1) {
                                        // The timestamp is in seconds and is converted to
                                        // milliseconds; a missing one (-1) passes a null date to
                                        // MessageStore.
                                        date = new Date(time * 1000);
                                    } else {
                                        date = null;
                                    }
                                    ContentValues values = MessageStore.buildMessageValues(
                                            id, phoneNumber, body, date);
                                    getContentResolver().insert(Messages.CONTENT_URI, values);
                                    // The input and counter are reset only after the row is
                                    // stored, so a failed send keeps the text for another try.
                                    // With the input now empty, the next onPause deletes any known
                                    // draft.
                                    messageInput.setText(null);
                                    counterView.setText("0/160");
                                } else {
                                    Toast.makeText(MessagesActivity.this,
                                            R.string.error_server, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(MessagesActivity.this,
                                        R.string.error_server, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(MessagesActivity.this,
                                    R.string.error_server, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressView.setVisibility(View.GONE);
                        // A missing networkResponse is reported as a connection error, and any
                        // other failure as a server error.
                        if (error.networkResponse == null) {
                            Toast.makeText(MessagesActivity.this,
                                    R.string.error_connection, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MessagesActivity.this,
                                    R.string.error_server, Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return App.getAuthHeaders();
            }
        };
        App.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Publishes this number in the static MessagesService.activeNumber while the screen is
        // resumed; onPause clears it.
        setActiveNumber();
    }

    @Override
    protected void onPause() {
        // The active number is cleared first, whatever happens to the draft. A non-empty input is
        // saved as a draft: the first time it is inserted and its _id remembered, later it is
        // updated. An empty input deletes the known draft, and the next text is a new one.
        super.onPause();
        clearActiveNumber();

        String body = messageInput.getText().toString();
        if (!TextUtils.isEmpty(body)) {
            ContentValues values = new ContentValues();
            // An update changes only the message and creation time; the number, draft and read
            // flags are written once, at insert.
            values.put("message", body);
            values.put("date_created", new Date().getTime());
            if (draftId == -1) {
                values.put("number", phoneNumber);
                values.put("draft", true);
                values.put("read", true);
                Uri uri = getContentResolver().insert(Messages.CONTENT_URI, values);
                if (uri != null) {
                    // The new row id is the last path segment of the returned URI; a null URI
                    // leaves draftId at -1, so the next pause inserts again.
                    draftId = Long.parseLong(uri.getLastPathSegment());
                }
            } else {
                getContentResolver().update(Messages.CONTENT_URI, values,
                        "_id=?", new String[] {String.valueOf(draftId)});
            }
        } else if (draftId != -1) {
            getContentResolver().delete(Messages.CONTENT_URI,
                    "_id=?", new String[] {String.valueOf(draftId)});
            draftId = -1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messages, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

            // Up passes show_sms=true to the parent and, when shouldUpRecreateTask says so,
            // rebuilds the parent's task stack instead of navigating within the current task.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.putExtra("show_sms", true);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }

            return true;
        } else if (R.id.menu_messages_call == item.getItemId() && CoreManager.isInstantiated()) {
            CoreManager.getInstance().newOutgoingCall(phoneNumber, false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning true without changes keeps the inflated menu shown as is.
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 1 selects draft rows for this number, and loader 0 selects non-deleted, non-draft
        // rows, newest first. Both use PROJECTION, so indexes 0, 1 and 4 mean _id, message and
        // read.
        if (id == 1) {
            return new CursorLoader(this, Messages.CONTENT_URI,
                    PROJECTION, "number=? AND draft=1",
                    new String[] {phoneNumber}, null);
        }
        return new CursorLoader(this, Messages.CONTENT_URI,
                PROJECTION, "number=? AND deleted=0 AND draft=0",
                new String[] {phoneNumber}, "date_created DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 1) {
            // Only the first draft row is used, and only once for each activity instance.
            if (!draftLoaded && data.moveToNext()) {
                draftId = data.getLong(0);
                messageInput.setText(null);
                messageInput.append(data.getString(1));
                draftLoaded = true;
            }
        } else {
            // The first row is the newest message; if it is unread (read column 0), the whole
            // conversation is marked read through MessageStore.
            if (data != null && data.moveToFirst() && data.getInt(4) == 0) {
                MessageStore.markAsRead(this, phoneNumber);
            }
            if (messagesAdapter != null) {
                messagesAdapter.setCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the adapter's cursor stops it reading one the loader is releasing; the null
        // check covers calls after onDestroy.
        if (messagesAdapter != null) {
            messagesAdapter.setCursor(null);
        }
    }

    private void setActiveNumber() {
        MessagesService.activeNumber = phoneNumber;
    }

    private void clearActiveNumber() {
        MessagesService.activeNumber = null;
    }

    @Override
    public void onMessageLongClick(View view, Cursor cursor) {
        // Columns 0 and 1 of PROJECTION, the row _id and the message body, are captured for the
        // popup actions.
        final String id = cursor.getString(0);
        final String body = cursor.getString(1);
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.message_item, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_copy_message:
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(
                                Context.CLIPBOARD_SERVICE);
                        // The number serves as the clip label and the body as the copied text.
                        clipboard.setPrimaryClip(ClipData.newPlainText(phoneNumber, body));
                        return true;
                    case R.id.menu_delete_message:
                        // Deleting only sets deleted=1: the row stays in the provider, but loader
                        // 0's deleted=0 filter leaves it out.
                        ContentValues values = new ContentValues(1);
                        values.put("deleted", 1);
                        getContentResolver().update(Messages.CONTENT_URI,
                                values, "_id=?", new String[]{id});
                        return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    @Override
    protected void onDestroy() {
        // The adapter is released here, and the loader callbacks check it for null.
        messagesAdapter = null;
        super.onDestroy();
    }

    /**
     * The column order is fixed, because onLoadFinished and onMessageLongClick read by index: 0 is
     * _id, 1 is message, 4 is read.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "message",
            "date_created",
            "self",
            "read"
    };
}
