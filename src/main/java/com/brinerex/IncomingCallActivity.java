/*
 * Shows a ringing call with the caller's number or contact name and photo. It offers answer,
 * decline and decline-with-message buttons, each of which finishes the screen. onResume attaches a
 * core listener and takes the core's current call as the call all buttons act on; without one the
 * screen closes at once. The listener closes the screen when that call ends and re-applies the
 * speaker setting once media flows. Answering lowers bandwidth when there is no network and opens
 * InCallActivity on success.
 */
package com.brinerex;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brinerex.core.CoreManager;
import com.brinerex.contacts.ContactColumns;
import com.brinerex.util.AndroidHelper;
import com.brinerex.util.ContactsHelper;

import java.io.IOException;
import java.io.InputStream;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;

public class IncomingCallActivity extends Activity {

    /**
     * Set in onResume from the core's current call; answer, decline and the key handler all act on
     * it.
     */
    private Call currentCall;
    private TextView nameView;
    private ImageView pictureView;
    private CoreListener callListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.applyStoredLocale(this);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_incoming_call);

        nameView = findViewById(R.id.incoming_call_name);
        pictureView = findViewById(R.id.incoming_call_picture);

        findViewById(R.id.incoming_call_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCall();
                finish();
            }
        });

        findViewById(R.id.incoming_call_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineCall();
                finish();
            }
        });

        // The number is read before declining, then MessagesActivity opens with it in the
        // "phoneNumber" extra. Nothing happens when there is no call.
        findViewById(R.id.in_call_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentCall != null) {
                    String phoneNumber = currentCall.getRemoteAddress().getUsername();
                    declineCall();
                    finish();

                    Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
                    intent.putExtra("phoneNumber", phoneNumber);
                    startActivity(intent);
                }

            }
        });

        callListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // Compared by reference, so only the End state of the call shown here closes the
                // screen.
                if (call == currentCall && Call.State.End == state) {
                    finish();
                }

                // Re-apply the current speaker setting once media is flowing
                if (state == Call.State.StreamsRunning) {
                    CoreManager.getInstance().routeAudioToSpeaker(CoreManager.getInstance().isSpeakerEnabled());
                }
            }
        };

        App.trackScreen("12_dolazni_poziv");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Core linphoneCore = CoreManager.getCoreOrNull();
        if (linphoneCore != null) {
            // Added before the null check below; if the screen then finishes, onPause still
            // removes it.
            linphoneCore.addListener(callListener);
            currentCall = linphoneCore.getCurrentCall();
        }

        // Null either because no core exists or because the core has no current call.
        if (currentCall == null) {
            Log.e("IncomingCallActivity", "Couldn't find incoming call");
            finish();
            return;
        }

        String phoneNumber = currentCall.getRemoteAddress().getUsername();
        nameView.setText(phoneNumber);

        // Same lookup as the in-call screen: the username with "+" prepended, URI-encoded.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+" + phoneNumber));
        // Read by position: 0 as the contact id, 1 as the lookup key and 2 as the display name, so
        // the array's order must match.
        Cursor cursor = getContentResolver().query(uri, ContactColumns.columns, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                nameView.setText(cursor.getString(2));
                InputStream photoInputStream = ContactsHelper.openContactPhotoStream(this, ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1)));
                if (photoInputStream != null) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), BitmapFactory.decodeStream(photoInputStream));
                    drawable.setCircular(true);
                    pictureView.setImageDrawable(drawable);
                    try {
                        photoInputStream.close();
                    } catch (IOException e) {}
                }
            }
            cursor.close();
        }
    }

    @Override
    protected void onPause() {

        Core linphoneCore = CoreManager.getCoreOrNull();
        if (linphoneCore != null) {
            if (callListener != null) {
                linphoneCore.removeListener(callListener);
            }
        }

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or Home rejects the incoming call
        if (CoreManager.isInstantiated() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            // Ends the shown call and closes the screen; the key is still passed on to the
            // superclass.
            CoreManager.getCore().terminateCall(currentCall);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void declineCall() {
        // Relies on the core existing; the callers go on to finish the screen either way.
        CoreManager.getCore().terminateCall(currentCall);
    }

    private void answerCall() {
        // Params are built for this call. Low bandwidth is switched on only when the helper
        // reports no network.
        CallParams params = CoreManager.getCore().createCallParams(currentCall);
        if (!AndroidHelper.isNetworkAvailable(this)) {
            params.enableLowBandwidth(true);
            Log.d("IncomingCallActivity", "Low bandwidth enabled in call params");
        }

        // On success the in-call screen is opened, and the click handler then finishes this one;
        // on failure a toast is shown and the screen still closes.
        if (CoreManager.getInstance().acceptCallWithParams(currentCall, params)) {
            startActivity(new Intent(this, InCallActivity.class));
        } else {
            Toast.makeText(this, "Cannot accept call", Toast.LENGTH_LONG).show();
        }
    }


}
