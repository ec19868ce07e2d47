/*
 * Runs the screen for an active call. It shows the remote username, or the matching contact's name
 * and round photo, with a running duration timer and buttons for speaker, mute and hang-up. A core
 * listener is added in onResume and removed in onPause. It closes the screen when calls end,
 * applies the chosen speaker route once media flows, and restarts the timer. A proximity listener
 * blanks the layout while something is near. speakerOn and muted come from the saved bundle, which
 * onSaveInstanceState fills from the core's real state. onCreate enters call mode and onDestroy
 * leaves it.
 */
package com.brinerex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.core.CoreManager;
import com.brinerex.receivers.CallStateManager;
import com.brinerex.services.SipService;
import com.brinerex.util.AndroidHelper;
import com.brinerex.util.ContactsHelper;

import java.io.IOException;
import java.io.InputStream;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;

public class InCallActivity extends FragmentActivity {

    /**
     * Created in initCallListener but attached to the core only between onResume and onPause.
     */
    private CoreListener callListener;
    private SensorEventListener proximityListener;
    /**
     * User's speaker choice; it is applied to the core when the toggle is pressed or when a call
     * reaches StreamsRunning.
     */
    private boolean speakerOn;
    private boolean muted;
    private View speakerButton, muteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so the layout is inflated after the stored locale has been
        // applied.
        App.applyStoredLocale(this);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // These four flags keep the screen on, show the activity over the lock screen, dismiss the
        // keyguard and wake the display, so the call screen is visible on a locked phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_in_call);

        // Both flags default to false on first launch. The "mic" key holds the muted state, the
        // inverse of micEnabled, as written by onSaveInstanceState.
        speakerOn = savedInstanceState != null ? savedInstanceState.getBoolean("speaker") : false;
        muted = savedInstanceState != null ? savedInstanceState.getBoolean("mic") : false;
        // Only builds the listener; registration happens in onResume, after the view exists.
        initCallListener();

        // With a running core, audio starts on the earpiece even if speakerOn was restored as
        // true. The saved choice is re-applied when the call reaches StreamsRunning. Without a
        // core, SipService is started instead.
        if (CoreManager.isInstantiated()) {
            CoreManager.getInstance().routeAudioToSpeaker(false);
            CoreManager.getInstance().enterCallMode();
        } else {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, SipService.class));
        }

        proximityListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Events with a zero timestamp are ignored and leave the screen as it is.
                if (event.timestamp == 0)
                    return;

                setFullscreen(isNear(event));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };


        // With a headset present, speakerOn is forced off so the speaker button starts unselected.
        // The listener then routes away from the speaker, and the headset route is applied at the
        // end of onCreate.
        if (!CallStateManager.getInstance().isHeadsetAvailable()) {
            CallStateManager.getInstance().initialize();
        } else {
            speakerOn = false;
        }

        Chronometer timer = findViewById(R.id.in_call_timer);
        // The progress text stays until startTimer switches the chronometer to counting.
        timer.setText(R.string.in_call_progress);
        Core linphoneCore = CoreManager.getCoreOrNull();
        // Only the first call in the core's list is shown and timed.
        if (linphoneCore != null && linphoneCore.getCallsNb() > 0) {
            Call currentCall = linphoneCore.getCalls()[0];
            TextView name = findViewById(R.id.in_call_name);
            name.setText(currentCall.getRemoteAddress().getUsername());
            // The username gets a leading "+" before the phone lookup. For example, username
            // 123456 is looked up as "+123456", which Uri.encode turns into "%2B123456".
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+" + currentCall.getRemoteAddress().getUsername()));
            // Columns are read by position below: 0 is the contact id, 1 the lookup key and 2 the
            // display name.
            Cursor cursor = getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.Data.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                // Only the first match is used; with no match the raw username stays as the name.
                if (cursor.moveToNext()) {
                    name.setText(cursor.getString(2));
                    InputStream photoInputStream = ContactsHelper.openContactPhotoStream(this, ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1)));
                    if (photoInputStream != null) {
                        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), BitmapFactory.decodeStream(photoInputStream));
                        drawable.setCircular(true);
                        ImageView picture = findViewById(R.id.in_call_picture);
                        picture.setImageDrawable(drawable);
                        try {
                            photoInputStream.close();
                        } catch (IOException e) {}
                    }
                }
                cursor.close();
            }
            // May leave the timer unstarted; the listener calls startTimer again on later state
            // changes.
            startTimer(currentCall);
        }

        speakerButton = findViewById(R.id.in_call_speaker);
        speakerButton.setSelected(speakerOn);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSpeaker();
            }
        });

        muteButton = findViewById(R.id.in_call_mute);
        muteButton.setSelected(muted);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });

        // Ends every call on the core, not just the one shown, then closes the screen.
        findViewById(R.id.ic_call_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
                finish();
            }
        });

        // Runs last so the headset route overrides the earpiece routing done earlier in onCreate.
        if (CallStateManager.getInstance().isHeadsetAvailable()) CallStateManager.getInstance().routeAudioToHeadset();
    }

    private void initCallListener() {
        callListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // No calls left or this call has ended: close the screen
                if (CoreManager.getCore().getCallsNb() == 0 || state == Call.State.Released || state == Call.State.End) {
                    App.trackEvent("calling", "akcija7_kraj_poziva");
                    finish();
                    return;
                }

                // Once media flows, the user's speaker choice is applied and muted is re-read from
                // the core's mic state.
                if (state == Call.State.StreamsRunning) {
                    App.trackEvent("calling", "akcija6_uspostava_veze");
                    CoreManager.getInstance().routeAudioToSpeaker(speakerOn);

                    muted = !CoreManager.getCore().micEnabled();
                }

                // Recomputing the base from the call's own duration keeps the display consistent
                // when this runs on many state changes.
                startTimer(call);
            }

            @Override
            public void onCallEncryptionChanged(Core core, Call call, boolean encrypted, String authenticationToken) {
                Log.i("InCallActivity", "Call Encryption Changed, encrypted: "+encrypted);
            }
        };
    }

    /**
     * The distance in values[0] is compared with the sensor's maximum range, capped at 4.001. With
     * a range of 5, readings of 0 to 4 count as near and 5 as far. With a range of 1, a reading of
     * 0 is near and 1 is far, since the comparison is strict.
     */
    public boolean isNear(SensorEvent event) {
        float distanceInCm = event.values[0];
        float maxDistance = event.sensor.getMaximumRange();
        // Cap the threshold so sensors with a large range still report "near"
        if (maxDistance > 4.001f) {
            maxDistance = 4.001f;
        }
        return distanceInCm < maxDistance;
    }

    /**
     * Hides the first child of the content frame, the inflated layout, leaving the black window
     * background. It also toggles FLAG_FULLSCREEN to hide the status bar; the flags take effect
     * only through setAttributes.
     */
    private void setFullscreen(boolean fullscreen) {
        Window window = getWindow();

        View contentView = ((ViewGroup)window.getDecorView().findViewById(
                android.R.id.content)).getChildAt(0);

        WindowManager.LayoutParams attributes = window.getAttributes();
        if (fullscreen) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentView.setVisibility(View.INVISIBLE);
        } else {
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentView.setVisibility(View.VISIBLE);
        }
        window.setAttributes(attributes);
    }

    /**
     * The flag flips even without a core, but the mic and the button only change when the core
     * exists.
     */
    private void toggleMute() {
        muted = !muted;
        if (CoreManager.isInstantiated()) {
            CoreManager.getCore().enableMic(!muted);
            muteButton.setSelected(muted);
        }
    }

    /**
     * Same pattern as toggleMute: the core route and the button are only updated when the core
     * exists.
     */
    private void toggleSpeaker() {
        speakerOn = !speakerOn;
        if (CoreManager.isInstantiated()) {
            Log.w("InCallActivity", "Routing audio to " + (speakerOn ? "speaker" : "earpiece") + ", disabling bluetooth audio route");
            CoreManager.getInstance().routeAudioToSpeaker(speakerOn);
            speakerButton.setSelected(speakerOn);
        }
    }

    /**
     * Does nothing when no core exists.
     */
    private void hangUp() {
        Core linphoneCore = CoreManager.getCoreOrNull();
        if (linphoneCore != null) {
            linphoneCore.terminateAllCalls();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration here is paired with unregisterListener in onPause, so the sensor is only
        // read while the screen is in front. Devices with no proximity sensor skip this.
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor != null) {
            if (proximityListener != null) {
                sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
                Log.i("InCallActivity", "Proximity sensor detected, registering");
            }
        }

        // The listener is added only if a core already exists at resume time.
        Core linphoneCore = CoreManager.getCoreOrNull();
        if (linphoneCore != null) {
            if (callListener != null) {
                linphoneCore.addListener(callListener);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys and then the back key are offered to the helper first; true means the key
        // was consumed.
        if (AndroidHelper.handleVolumeKey(keyCode)) {
            return true;
        }
        if (AndroidHelper.handleBackKey(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The chronometer base is set back by the call's duration in seconds. For a 42 s call the base
     * is 42000 ms before now, so the display reads 00:42 and keeps counting. A zero duration
     * outside StreamsRunning returns early, so the progress text stays.
     */
    private void startTimer(Call call) {
        int callDuration = call.getDuration();
        if (callDuration == 0 && call.getState() != Call.State.StreamsRunning) {
            return;
        }

        Chronometer timer = (Chronometer) findViewById(R.id.in_call_timer);
        timer.setBase(SystemClock.elapsedRealtime() - 1000 * callDuration);
        timer.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the core's actual speaker and mic state rather than the fields. With no core
        // nothing is saved, and onCreate falls back to false.
        if (CoreManager.isInstantiated()) {
            outState.putBoolean("speaker", CoreManager.getInstance().isSpeakerEnabled());
            outState.putBoolean("mic", !CoreManager.getCore().micEnabled());
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onPause() {
        // Removes the listener, shows the layout again in case the sensor had hidden it, then
        // stops sensor updates.
        Core linphoneCore = CoreManager.getCoreOrNull();
        if (linphoneCore != null) {
            if (callListener != null) {
                linphoneCore.removeListener(callListener);
            }
        }

        setFullscreen(false);

        if (proximityListener != null) {
            ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(proximityListener);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with enterCallMode in onCreate; any exception is swallowed so super.onDestroy
        // still runs.
        try {
            if (CoreManager.isInstantiated()) {
                CoreManager.getInstance().exitCallMode();
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

}
