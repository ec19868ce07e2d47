/*
 * Lets the user pick one or more recipients, send one text to all of them, and then close. Typing
 * in the "to" field calls setQuery, which restarts loader 0 to filter phone contacts. Tapping a
 * match, or confirming typed digits, goes through addRecipient. That method normalizes the number
 * into the shared recipients list and adds a removable label. The send button posts the body and
 * that list as JSON, and onResponse stores one message row for each accepted recipient. The
 * recipients list and the label views are changed together, so each label stays tied to exactly
 * one list entry.
 */
package com.brinerex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brinerex.adapter.ContactNumberAdapter;
import com.brinerex.contacts.ContactColumns;
import com.brinerex.content.MessagesContract.Messages;
import com.brinerex.util.MessageStore;
import com.brinerex.util.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageComposeActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ContactNumberAdapter.ContactNumberListener {

    private ContactNumberAdapter contactAdapter;
    private EditText toInput, messageInput;
    private RecyclerView contactList;
    private ViewGroup labelContainer;
    private TextView counterView;

    private View progressView;
    private LayoutInflater inflater;
    /**
     * Normalized numbers with no duplicates; each entry has one label view in labelContainer whose
     * click listener removes both the view and the entry.
     */
    private List<String> recipients;
    /**
     * Current contact filter text, read by onCreateLoader whenever loader 0 is restarted; null or
     * empty hides the contact list.
     */
    private String query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.applyStoredLocale(this);
        setContentView(R.layout.activity_message_compose);
        recipients = new ArrayList<>();
        inflater = LayoutInflater.from(this);
        labelContainer = (ViewGroup) findViewById(R.id.messages_number_label_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.messages_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.messages_new_title);
        }

        contactList = (RecyclerView) findViewById(R.id.messages_contact_list);
        contactList.setHasFixedSize(true);
        contactList.setLayoutManager(new LinearLayoutManager(this));
        contactAdapter = new ContactNumberAdapter(this);
        contactList.setAdapter(contactAdapter);

        toInput = (EditText) findViewById(R.id.messages_to_input);
        toInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit restarts the contact search with the full current text of the field.
                setQuery(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        toInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done accepts the typed text only when it is all digits, optionally after one
                // leading plus: "+4912" and "4912" pass, while "49 12" shows the invalid-recipient
                // message and stays in the field.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String number = toInput.getText().toString();
                    if (!TextUtils.isEmpty(number)) {
                        // See if it contains an International-ish like prefix; allow it if it does
                        if (number.startsWith("+") && TextUtils.isDigitsOnly(number.substring(1))) {
                            addRecipient(number, number);
                        } else if (TextUtils.isDigitsOnly(number)) {
                            addRecipient(number, number);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    R.string.message_compose_invalid_recipient, Toast.LENGTH_SHORT).show();
                        }
                    }

                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // of done still runs.
                return false;
            }
        });

        counterView = (TextView) findViewById(R.id.messages_counter);
        counterView.setText("0/160");

        messageInput = (EditText) findViewById(R.id.messages_input);
        // The 800-character cap means the counter below can show at most five 160-character parts.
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
                // The counter shows the characters used in the current 160-character part and,
                // past the first part, the part count. For example, 0 gives "0/160" and 161 gives
                // 2 parts with rest 1, "1/160 (2)". 320 gives 3 parts with rest 0, which the
                // correction below turns into "160/160 (2)", so an exactly full part is not
                // counted as a new empty one.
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
                // With no label added, the raw text of the "to" field is used as the single
                // recipient, and becomes a label the user can remove. A null or empty
                // normalization result stops the send.
                if (recipients.isEmpty()) {
                    String recipient = PhoneNumberFormatter.normalizePhoneNumber(
                            getApplicationContext(), toInput.getText().toString());
                    if (TextUtils.isEmpty(recipient)) {
                        Toast.makeText(getApplicationContext(), R.string.message_compose_invalid_recipient, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The label shows the text as typed, while the list keeps the normalized form;
                    // addRecipient normalizes again and can still reject it, leaving the list
                    // empty.
                    addRecipient(recipient, toInput.getText().toString());
                }
                String body = messageInput.getText().toString();
                // An empty body sends nothing; the recipient added just above stays as a label.
                if (!TextUtils.isEmpty(body)) {
                    sendMessage(body);
                }
            }
        });
    }

    private void sendMessage(final String body) {
        // The spinner is hidden again by both the success listener and the error listener.
        progressView.setVisibility(View.VISIBLE);

        // The request body is {"Txt": body, "To": [numbers]}, with the numbers taken from the
        // recipients list at send time.
        JSONObject json = new JSONObject();
        try {
            json.put("Txt", body);
            json.put("To", new JSONArray(recipients));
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
                            List<String> failedRecipients = new ArrayList<>();
                            // The response is read as one object per recipient, keyed by the same
                            // normalized number that was sent; a recipient counts as sent only
                            // when its object carries an id.
                            for (String recipient : recipients) {
                                JSONObject status = response.optJSONObject(recipient);
                                if (status != null) {
                                    String id = status.optString("id", null);
                                    if (id != null) {
                                        Date date;
                                        // The timestamp is read as seconds and multiplied into
                                        // milliseconds, so 1000 becomes Date(1000000); a missing
                                        // value gives -1 and a null date is passed to
                                        // MessageStore.
                                        long time = status.optLong("timestamp", -1);
                                        if (time != -1) {
                                            date = new Date(time * 1000);
                                        } else {
                                            date = null;
                                        }
                                        // Each accepted recipient gets its own row in the messages
                                        // provider, carrying the id from the server.
                                        ContentValues values = MessageStore.buildMessageValues(
                                                id, recipient, body, date);
                                        getContentResolver().insert(Messages.CONTENT_URI, values);
                                    } else {
                                        failedRecipients.add(recipient);
                                    }
                                } else {
                                    failedRecipients.add(recipient);
                                }
                            }
                            // The activity closes once at least one recipient was accepted; only a
                            // complete failure keeps it open with the not-sent message. With an
                            // empty recipients list both sizes are 0, so that case also counts as
                            // not sent.
                            if (failedRecipients.size() == recipients.size()) {
                                Toast.makeText(MessageComposeActivity.this,
                                        R.string.messages_not_sent, Toast.LENGTH_SHORT).show();
                            } else {
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                                finish();
                            }
                        } else {
                            Toast.makeText(MessageComposeActivity.this,
                                    R.string.messages_not_sent, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressView.setVisibility(View.GONE);
                        // A null error.networkResponse is reported as a connection problem; anything else is
                        // reported as a server error.
                        if (error.networkResponse == null) {
                            Toast.makeText(MessageComposeActivity.this,
                                    R.string.error_connection, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MessageComposeActivity.this,
                                    R.string.error_server, Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // The request carries whatever headers App.getAuthHeaders returns.
                return App.getAuthHeaders();
            }
        };
        // Sending is asynchronous: the listeners above run later, after this method has returned.
        App.getInstance().addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The keyboard is hidden before going back, so it does not stay open over the previous
            // screen.
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        // The projection is ContactColumns.columns with Phone.NUMBER added as one extra last
        // column. onContactNumberClick reads the number by position, so the two must change
        // together.
        final String[] columns = Arrays.copyOf(ContactColumns.columns, ContactColumns.columns.length + 1);
        columns[columns.length - 1] = Phone.NUMBER;
        // The query is URL-encoded into the filter path of the phone table, and the rows are
        // sorted by the display-name column.
        final Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(query));

        return new CursorLoader(this, uri, columns, null, null,
                ContactColumns.displayNameColumn);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The list is shown only when the filter produced rows, which overrides the visibility
        // that setQuery set from the text alone.
        contactList.setVisibility(data != null && data.getCount() > 0 ? View.VISIBLE : View.GONE);
        if (contactAdapter != null) {
            contactAdapter.setCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor here, so it does not keep reading one the loader is
        // releasing.
        if (contactAdapter != null) {
            contactAdapter.setCursor(null);
        }
    }

    @Override
    public void onContactNumberClick(Cursor cursor) {
        // The number comes from the appended Phone.NUMBER column at index
        // ContactColumns.columnCount, and the label comes from column 2 of the contact projection.
        addRecipient(cursor.getString(ContactColumns.columnCount), cursor.getString(2));
    }

    private void addRecipient(final String number, String label) {
        // The keyboard is hidden even when the number is rejected below.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

        final String normalized = PhoneNumberFormatter.normalizePhoneNumber(this, number);
        // Only null is rejected here, and the typed text stays in the field so the user can
        // correct it.
        if (normalized == null) {
            Toast.makeText(getApplicationContext(),
                    R.string.message_compose_invalid_recipient, Toast.LENGTH_SHORT).show();
            return;
        }
        // The field and the query are cleared before the duplicate check, so a duplicate entry is
        // also cleared from the field.
        toInput.setText(null);
        setQuery(null);
        if (recipients.contains(normalized)) {
            Toast.makeText(this, R.string.messages_duplicate_recipient,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        recipients.add(normalized);

        View view = inflater.inflate(R.layout.item_number_label, labelContainer, false);
        TextView textView = (TextView) view.findViewById(R.id.number_label_text);
        textView.setText(label);

        // The listener captures this normalized value, so removing the label removes exactly the
        // list entry it added.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                labelContainer.removeView(v);
                recipients.remove(normalized);
            }
        });
        labelContainer.addView(view);
    }

    @Override
    public void onBackPressed() {
        // An active contact filter is cleared before the normal back handling runs.
        if (!TextUtils.isEmpty(query)) {
            setQuery(null);
        }
        super.onBackPressed();
    }

    private void setQuery(String query) {
        contactList.setVisibility(TextUtils.isEmpty(query) ? View.GONE : View.VISIBLE);
        this.query = query;
        // The query must be assigned first because onCreateLoader reads it. Restarting, rather
        // than initializing, loader 0 discards the previous search.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader callbacks check the adapter for null, so after this they leave it alone.
        contactAdapter = null;
    }
}
