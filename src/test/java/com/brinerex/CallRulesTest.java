/*
 * Exercises the running SIP service under Robolectric. Each test signs in and starts SipService,
 * after which CoreManager.getCore() holds the core, and tearDown destroys the service again.
 * broadcast() sends an intent and then calls Phone.idle() before the asserts, and RemoteParty acts
 * as the other end of a call.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.brinerex.core.CoreManager;
import com.brinerex.services.SipService;
import com.brinerex.stubs.Phone;
import com.brinerex.util.AndroidHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.RemoteParty;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The keep-alive, screen, hook and GSM broadcasts, and the rules the calls rest on: the number's form, GSM calls, headset audio, volume keys. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    private Application app;
    private ServiceController<SipService> sip;
    private Core core;

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.signIn("381641234567");
        app = RuntimeEnvironment.getApplication();
        // create() followed by startCommand(0, 1) runs the service's start path, after which the
        // core is taken from CoreManager.
        sip = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        core = CoreManager.getCore();
    }

    @After
    public void tearDown() {
        sip.destroy();
    }

    /**
     * Places a normalized outgoing call, has the far side answer it and returns that call.
     */
    private Call answeredCall(String number) {
        CoreManager.getInstance().newOutgoingCall(number, true);
        Call call = core.getCurrentCall();
        RemoteParty.answer(call);
        return call;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        Phone.idle();
    }

    @Test
    public void keepAliveScreenHookAndGsmBroadcastsReachTheCore() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Starting the service scheduled a keep-alive alarm 600000 ms, that is ten minutes, from
        // now.
        assertEquals(SystemClock.elapsedRealtime() + 600000, alarm.getTriggerAtMs());
        List<RegistrationState> states = new ArrayList<>();
        // Records every registration state from here on; only the first two are checked, since
        // more may follow.
        core.addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig proxy, RegistrationState state, String message) {
                states.add(state);
            }
        });
        shadowOf(alarms).fireAlarm(alarm);
        Phone.idle();
        // Registered again (the stand-in phone also hands the alarm to the receiver CoreManager registered).
        assertEquals(Arrays.asList(RegistrationState.Progress, RegistrationState.Ok), states.subList(0, 2));
        // Fired, it is set again for ten minutes on.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off turns the core's keep-alive off and screen on turns it back on, through the
        // receiver CoreManager registers.
        assertFalse(core.keepAliveEnabled());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(core.keepAliveEnabled());

        // A hookoff extra of true marks the handset active, and false clears it.
        broadcast(new Intent("com.brinerex.action.HOOK_STATE").putExtra("hookoff", true));
        assertTrue(CoreManager.getInstance().isHandsetActive());
        broadcast(new Intent("com.brinerex.action.HOOK_STATE").putExtra("hookoff", false));
        assertFalse(CoreManager.getInstance().isHandsetActive());

        // A GSM call pauses the SIP call; its end leaves it paused.
        Call call = answeredCall("0612345678");
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(Call.State.Paused, call.getState());
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals(Call.State.Paused, call.getState());
    }

    @Test
    public void typedNumbersAreBroughtToTheServerFormAndLoggedOnesAreKept() {
        // Each case is the input, the normalize flag and the user part the core dials. The first
        // two are typed forms brought to the server form; the third, with normalize false, goes
        // out unchanged.
        String[][] cases = {
                {"061/234-5678", "true", "381612345678"},
                {"+1 (212) 555-0100", "true", "12125550100"},
                {"0612345678", "false", "0612345678"},
        };
        for (String[] c : cases) {
            CoreManager.getInstance().newOutgoingCall(c[0], Boolean.parseBoolean(c[1]));
            // The input is used as the failure message, so a failing case names itself.
            assertEquals(c[0], c[2], core.getCurrentCall().getRemoteAddress().getUsername());
            // Ended before the next case, so getCurrentCall() reads the new call.
            core.terminateAllCalls();
        }
        // Punctuation with no digits normalizes to nothing, and an empty number without
        // normalizing is refused, so neither leaves a call.
        CoreManager.getInstance().newOutgoingCall("+ -", true);
        CoreManager.getInstance().newOutgoingCall("", false);
        assertNull(core.getCurrentCall());
    }

    @Test
    public void callAudioGoesToABluetoothHeadsetOnlyWhileItIsConnected() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // A connected SCO headset is reported before the call, so the call's audio setup finds it.
        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        CoreManager.getInstance().newOutgoingCall("0612345678", true);
        // SCO is checked once the activity the call started has been opened.
        Phone.followStartedActivity();
        assertTrue(audio.isBluetoothScoOn());
        core.terminateAllCalls();

        // Reset by hand first, so a true afterwards could only have come from the second call.
        audio.setBluetoothScoOn(false);
        broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        CoreManager.getInstance().newOutgoingCall("0612345678", true);
        Phone.followStartedActivity();
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void onlyVolumeKeysChangeTheCallVolume() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Set to 5 with no flags, so one key step shows up as 4.
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        assertTrue(AndroidHelper.handleVolumeKey(KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // A key that is not a volume key is refused and leaves the volume where it was.
        assertFalse(AndroidHelper.handleVolumeKey(KeyEvent.KEYCODE_BACK));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
    }
}
