/*
 * Shows the call history with one phone number, taken from the launching intent. onCreate fills
 * the header with the number, the title with the contact name or the number, and the photo from an
 * optional contact uri. It also wires a call button to CoreManager and a message button to
 * MessagesActivity. loadCallLogs filters the core's call logs on a background thread, and
 * onPostExecute hands the matches to addCallLogViews, which adds one row each with date, status
 * and duration. A save menu appears only when no contact name was passed. It opens
 * ContactManageActivity with the number prefilled, and onDestroy cancels the pending load.
 */
package com.brinerex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.core.CoreManager;
import com.brinerex.util.ContactsHelper;
import com.brinerex.util.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;

public class CallLogDetailsActivity extends AppCompatActivity {
    /**
     * addCallLogViews appends one row here per matching call.
     */
    private ViewGroup container;
    private String contactName;
    /**
     * Kept so onDestroy can cancel the task if it is still running.
     */
    private AsyncTask loadTask;
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout inflates in the stored language.
        App.applyStoredLocale(this);
        setContentView(R.layout.activity_call_log_details);
        this.container = (ViewGroup) findViewById(R.id.call_log_details_container);
        this.phoneNumber = getIntent().getStringExtra("phone_number");
        ((TextView) findViewById(R.id.call_log_details_number)).setText(this.phoneNumber);
        setSupportActionBar((Toolbar) findViewById(R.id.call_log_details_toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.contactName = getIntent().getStringExtra("name");
        // Without a name extra the title falls back to the number.
        setTitle(this.contactName != null ? this.contactName : this.phoneNumber);
        Uri uri = getIntent().getParcelableExtra("contact_uri");
        if (uri != null) {
            ImageView imageView = (ImageView) findViewById(R.id.call_log_details_image);
            // Returns null when the contact has no photo; the stream is closed after it is
            // decoded.
            InputStream photoStream = ContactsHelper.openContactPhotoStream(this, uri);
            if (photoStream != null) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), BitmapFactory.decodeStream(photoStream));
                drawable.setCircular(true);
                imageView.setImageDrawable(drawable);
                try {
                    photoStream.close();
                } catch (IOException e) {}
            }
        }
        findViewById(R.id.call_log_details_action_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap does nothing when the core is not running.
                if (CoreManager.isInstantiated()) {
                    CoreManager.getInstance().newOutgoingCall(CallLogDetailsActivity.this.phoneNumber, false);
                }
            }
        });
        findViewById(R.id.call_log_details_action_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CallLogDetailsActivity.this, MessagesActivity.class);
                // MessagesActivity receives the number under the key phoneNumber.
                intent.putExtra("phoneNumber", CallLogDetailsActivity.this.phoneNumber);
                CallLogDetailsActivity.this.startActivity(intent);
            }
        });
        loadCallLogs();
    }

    @SuppressLint({"StaticFieldLeak"})
    private void loadCallLogs() {
        // The anonymous task holds the activity; onDestroy cancels it, and a cancelled AsyncTask
        // does not run onPostExecute.
        this.loadTask = new AsyncTask<Void, Void, List<CallLog>>() {
            @Override
            protected List<CallLog> doInBackground(Void... params) {
                CallLog[] callLogs = CoreManager.getCore().getCallLogs();
                // With no logs the task returns null, and onPostExecute adds no rows.
                if (callLogs == null || callLogs.length <= 0) {
                    return null;
                }
                List<CallLog> matching = new ArrayList<>();
                for (CallLog callLog : callLogs) {
                    // The remote party is the caller for incoming calls and the callee otherwise
                    Address remoteAddress = callLog.getDir() == Call.Dir.Incoming ? callLog.getFromAddress() : callLog.getToAddress();
                    // PhoneNumberUtils.compare matches loosely, so formatting differences between
                    // the extra and the SIP username need not stop a match.
                    if (PhoneNumberUtils.compare(CallLogDetailsActivity.this.phoneNumber, remoteAddress.getUsername())) {
                        matching.add(callLog);
                    }
                }
                return matching;
            }

            @Override
            protected void onPostExecute(List<CallLog> matching) {
                // null only when the core had no logs; an empty list also adds nothing.
                if (matching != null) {
                    CallLogDetailsActivity.this.addCallLogViews(matching);
                }
            }
        }.execute();
    }

    /**
     * Runs on the UI thread from onPostExecute, adding rows in the order of the core's array.
     */
    private void addCallLogViews(List<CallLog> callLogs) {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (CallLog callLog : callLogs) {
            // getStartDate is in seconds and DateFormat takes milliseconds, e.g. 90 becomes
            // 90000 ms. The pattern puts date and time on two lines, and kk is the 01 to 24 hour.
            View row = inflater.inflate(R.layout.item_call_log_simple, this.container, false);
            ((TextView) row.findViewById(R.id.call_log_simple_date)).setText(DateFormat.format("dd/MM/yy'\n'kk:mm:ss", callLog.getStartDate() * 1000L));
            TextView statusView = (TextView) row.findViewById(R.id.call_log_simple_status);
            // Statuses are compared by their int codes; any status other than missed, aborted or
            // declined shows the success text.
            if (Call.Status.Missed.toInt() == callLog.getStatus().toInt()) {
                statusView.setText(R.string.call_history_status_missed);
            } else if (Call.Status.Aborted.toInt() == callLog.getStatus().toInt()) {
                statusView.setText(R.string.call_history_status_aborted);
            } else if (Call.Status.Declined.toInt() == callLog.getStatus().toInt()) {
                statusView.setText(R.string.call_history_status_declined);
            } else {
                statusView.setText(R.string.call_history_status_success);
            }
            ((TextView) row.findViewById(R.id.call_log_simple_duration)).setText(DateUtils.formatDuration(callLog.getDuration()));
            this.container.addView(row);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save menu is offered only for a number with no known contact name.
        if (this.contactName == null) {
            getMenuInflater().inflate(R.menu.call_log, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() != R.id.menu_call_log_save) {
            return super.onOptionsItemSelected(item);
        } else {
            Intent intent = new Intent(this, ContactManageActivity.class);
            intent.putExtra("new_phone_number", this.phoneNumber);
            startActivity(intent);
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the result from being added to the views of a destroyed activity.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        super.onDestroy();
    }
}
