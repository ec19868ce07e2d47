/*
 * Drives the call screens through the running app under Robolectric: the keypad in MainActivity,
 * InCallActivity for an outgoing call, IncomingCallActivity for calls from RemoteParty, the missed
 * call notification and badge, and the call history with its details screen. Each test signs in
 * and saves a TLS SIP server. Only tests that need the service start it, through startSip() or
 * openMain(), and tearDown() destroys it only when one was started. The helpers read texts and
 * started intents, and later() moves the main looper's clock forward so delayed work runs.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brinerex.core.CoreManager;
import com.brinerex.services.SipService;
import com.brinerex.stubs.ContactsProviderStub;
import com.brinerex.stubs.Phone;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.RemoteParty;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** The keypad, the in-call and ringing screens, missed calls and the call history. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The user part the core dials for the keypad and contact numbers 061 234 5678 and 0612345678.
     */
    private static final String ANA = "381612345678";
    /**
     * A caller who is not among the contacts, so the screens show the bare number.
     */
    private static final String STRANGER = "381601112222";

    private Application app;
    private ServiceController<SipService> sip;

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.signIn("381641234567");
        app = RuntimeEnvironment.getApplication();
        // The SIP server the API names, as an earlier start saved it.
        App.saveSipServer("sip2.calling-service.example:443", "tls");
    }

    @After
    public void tearDown() {
        // Some tests never start the service, so sip can be null here.
        if (sip != null) {
            sip.destroy();
        }
    }

    /**
     * Once the service's start command has run, the core from CoreManager is returned.
     */
    private Core startSip() {
        sip = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        return CoreManager.getCore();
    }

    /**
     * The activity starts first, and the service is started here only if it is not running by
     * then; 500 ms of looper time lets the startup work run.
     */
    private MainActivity openMain(Intent intent) {
        MainActivity main = Phone.startMain(intent).get();
        if (!SipService.isRunning()) {
            startSip();
        }
        later(500);
        return main;
    }

    /**
     * Moves the main looper's clock forward by millis and runs everything due up to then.
     */
    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private Intent nextActivity() {
        // Takes the oldest activity intent started since the last read, so calls one after another
        // see starts one after another.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void keypadShowsOnlineAndCallsTheTypedNumber() {
        MainActivity main = openMain(new Intent());
        assertEquals(str(R.string.dialer_status_online), text(main, R.id.dialer_status));
        // The core's listener list is read by reflection, so its size can be compared after the
        // keypad opens again.
        List<?> listeners = ReflectionHelpers.getField(CoreManager.getCore(), "listeners");
        int listening = listeners.size();
        // The credit comes with the plan status; the keypad shows it when it opens again.
        assertTrue(Phone.waitFor(() -> App.getPreferences().contains("plan_status_json")));
        main.findViewById(R.id.main_tab_calls).performClick();
        main.findViewById(R.id.main_tab_keypad).performClick();
        later(500);
        assertEquals("00:00:00", text(main, R.id.dialer_credit_amount));
        // The keypad opened on a ready core listens to it once, as the first one did.
        assertEquals(listening, listeners.size());

        for (int id : new int[] {R.id.dialer_6, R.id.dialer_1, R.id.dialer_2}) {
            main.findViewById(id).performClick();
        }
        // A long press on zero types "+" but still plays tone 0, which makes four tones.
        main.findViewById(R.id.dialer_0_container).performLongClick();
        assertEquals("612+", text(main, R.id.dialer_input));
        List<Integer> tones = new ArrayList<>();
        ShadowToneGenerator.getPlayedTones().forEach(tone -> tones.add(tone.type()));
        assertEquals(Arrays.asList(6, 1, 2, 0), tones);
        // A long press on delete clears the whole input.
        main.findViewById(R.id.dialer_delete).performLongClick();
        assertEquals("", text(main, R.id.dialer_input));
        // Calling with an empty input places no call.
        main.findViewById(R.id.dialer_call).performClick();
        assertEquals(0, CoreManager.getCore().getCallsNb());

        // The 9 is typed and then deleted, so the final input is 0612345678.
        int[] digits = {R.id.dialer_6, R.id.dialer_1, R.id.dialer_9, R.id.dialer_delete, R.id.dialer_2,
                R.id.dialer_3, R.id.dialer_4, R.id.dialer_5, R.id.dialer_6, R.id.dialer_7, R.id.dialer_8};
        // A short press on zero types 0.
        main.findViewById(R.id.dialer_0_container).performClick();
        for (int id : digits) {
            main.findViewById(id).performClick();
        }
        assertEquals("0612345678", text(main, R.id.dialer_input));
        // Adding a contact opens the contact screen with the typed number as new_phone_number.
        main.findViewById(R.id.dialer_add_contact).performClick();
        Intent add = nextActivity();
        assertEquals(ContactManageActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("0612345678", add.getStringExtra("new_phone_number"));

        main.findViewById(R.id.dialer_call).performClick();
        // The typed 0612345678 goes out as ANA, its server form.
        assertEquals(ANA, CoreManager.getCore().getCurrentCall().getRemoteAddress().getUsername());
        assertEquals(InCallActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void inCallScreenShowsTheContactTimesTheCallAndHangsUp() {
        ContactsProviderStub.addContact("Ana", "061 234 5678");
        // A proximity sensor with a 5 cm range, so near and far readings can be sent below.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        AudioManager audio = app.getSystemService(AudioManager.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Core core = startSip();

        // The spaced number is normalized and matches the contact stored with the same spaces, so
        // the screen shows the contact's name.
        CoreManager.getInstance().newOutgoingCall("061 234 5678", true);
        InCallActivity screen = (InCallActivity) Phone.followStartedActivity();
        assertEquals("Ana", text(screen, R.id.in_call_name));
        // Before the answer, the timer shows the progress text.
        assertEquals(str(R.string.in_call_progress), text(screen, R.id.in_call_timer));
        // The call puts audio into communication mode, and notification id 1 carries the dialed
        // user part as its title.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(ANA, shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Call call = core.getCurrentCall();
        RemoteParty.answer(call);
        // The timer starts from the answer.
        assertEquals("00:00", text(screen, R.id.in_call_timer));

        // Speaker and mute are toggled from the screen; mute's selected state follows the disabled
        // microphone.
        screen.findViewById(R.id.in_call_speaker).performClick();
        screen.findViewById(R.id.in_call_mute).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(core.micEnabled());
        assertTrue(screen.findViewById(R.id.in_call_mute).isSelected());

        View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // A reading of 0 cm, near, hides the content, and 5 cm, the full range, shows it again.
        for (float cm : new float[] {0f, 5f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(proximity).setValues(new float[] {cm}).setTimestamp(1).build());
            assertEquals(cm == 0f ? View.INVISIBLE : View.VISIBLE, content.getVisibility());
        }

        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
        // The call screen handles volume up, which raises the call stream one step, from 5 to 6.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

        // The decline button also ends an answered call: the screen finishes, no call is left, the
        // log shows success and notification 1 is gone.
        screen.findViewById(R.id.ic_call_decline).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, core.getCallsNb());
        assertEquals(Call.Status.Success, core.getCallLogs()[0].getStatus());
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void ringingScreenAnswersDeclinesAndTextsBack() {
        Core core = startSip();
        // The far side calls from STRANGER, and the ringing screen it opens is followed.
        Call call = RemoteParty.callIn(core, STRANGER);
        IncomingCallActivity ringing = (IncomingCallActivity) Phone.followStartedActivity();
        assertEquals(STRANGER, text(ringing, R.id.incoming_call_name));
        // Answering sets the call's streams running, closes the ringing screen and opens the
        // in-call screen.
        ringing.findViewById(R.id.incoming_call_answer).performClick();
        assertEquals(Call.State.StreamsRunning, call.getState());
        assertTrue(ringing.isFinishing());
        assertEquals(InCallActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The far side hangs up, so the next call starts with none active.
        RemoteParty.hangUp(call);

        RemoteParty.callIn(core, STRANGER);
        ringing = (IncomingCallActivity) Phone.followStartedActivity();
        // Declining leaves no call and logs the call as declined.
        ringing.findViewById(R.id.incoming_call_decline).performClick();
        assertTrue(ringing.isFinishing());
        assertEquals(0, core.getCallsNb());
        assertEquals(Call.Status.Declined, core.getCallLogs()[0].getStatus());

        RemoteParty.callIn(core, STRANGER);
        ringing = (IncomingCallActivity) Phone.followStartedActivity();
        // Texting back ends the call as well, logging the third call, and opens messages with the
        // caller's number as phoneNumber.
        ringing.findViewById(R.id.in_call_sms).performClick();
        assertEquals(0, core.getCallsNb());
        assertEquals(3, core.getCallLogs().length);
        Intent text = nextActivity();
        assertEquals(MessagesActivity.class.getName(), text.getComponent().getClassName());
        assertEquals(STRANGER, text.getStringExtra("phoneNumber"));
    }

    @Test
    public void unansweredCallShowsMissedCallNotificationAndBadge() {
        // Installed before the call, so the badge count can be read below.
        Phone.installBadgeLauncher();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Core core = startSip();

        // A call its caller hangs up before any answer is a missed call; notification id 2 carries
        // it and the badge shows 1.
        RemoteParty.hangUp(RemoteParty.callIn(core, STRANGER));
        Notification missed = shadowOf(notifications).getNotification(2);
        assertEquals(str(R.string.notification_missed_call), missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, Phone.badge());

        // Opening the notification shows the call history, which clears the missed calls.
        Intent open = shadowOf(missed.contentIntent).getSavedIntent();
        // The notification's saved intent opens MainActivity on the history, and the missed count
        // and the badge drop to 0.
        MainActivity main = openMain(open);
        assertNotNull(main.findViewById(R.id.call_history_list));
        assertEquals(0, core.getMissedCallsCount());
        assertEquals(0, Phone.badge());
    }

    @Test
    public void callHistoryNamesContactsAndCallsTextsSavesAndDeletes() {
        // The contact is stored in international form while the call is dialed as 0612345678; both
        // still name the same contact, since both come to ANA.
        ContactsProviderStub.addContact("Ana", "+" + ANA);
        Core core = startSip();
        CoreManager.getInstance().newOutgoingCall("0612345678", true);
        Call out = core.getCurrentCall();
        RemoteParty.answer(out);
        RemoteParty.hangUp(out);
        RemoteParty.hangUp(RemoteParty.callIn(core, STRANGER));
        // Cleared, so the started-activity checks below see only intents started from the history.
        shadowOf(app).clearNextStartedActivities();

        // show_call_log opens MainActivity on the call history.
        MainActivity main = openMain(new Intent().putExtra("show_call_log", true));
        RecyclerView list = main.findViewById(R.id.call_history_list);
        // Newest first: the missed incoming call from STRANGER, then the answered outgoing one.
        assertTrue(Phone.waitFor(() -> list.getChildCount() == 2));
        assertEquals(STRANGER, row(list, 0, R.id.call_log_name));
        assertEquals(str(R.string.call_history_status_missed), row(list, 0, R.id.call_log_status));
        assertEquals("Ana", row(list, 1, R.id.call_log_name));
        assertEquals(str(R.string.call_history_status_success), row(list, 1, R.id.call_log_status));

        // A call from the history goes out as logged.
        list.getChildAt(0).findViewById(R.id.call_log_dial).performClick();
        // A call placed from a history row uses the logged number unchanged, without normalizing.
        assertEquals(STRANGER, core.getCurrentCall().getRemoteAddress().getUsername());
        core.terminateAllCalls();
        shadowOf(app).clearNextStartedActivities();

        // The outgoing row opens its details, titled with the contact's name, and a known contact
        // gets no save item.
        list.getChildAt(1).performClick();
        Activity details = Phone.followStartedActivity();
        assertEquals("Ana", details.getTitle().toString());
        assertNull(saveMenu(details));
        ViewGroup entries = details.findViewById(R.id.call_log_details_container);
        // Only the one call with that number is listed.
        assertTrue(Phone.waitFor(() -> entries.getChildCount() == 1));
        assertEquals(str(R.string.call_history_status_success), ((TextView) entries.getChildAt(0).findViewById(R.id.call_log_simple_status)).getText().toString());
        // The text action passes the stored number ANA.
        details.findViewById(R.id.call_log_details_action_sms).performClick();
        assertEquals(ANA, nextActivity().getStringExtra("phoneNumber"));

        list.getChildAt(0).performClick();
        details = Phone.followStartedActivity();
        // The unknown caller's details offer save, which opens the contact screen with that
        // number.
        assertTrue(saveMenu(details).getMenu().performIdentifierAction(R.id.menu_call_log_save, 0));
        assertEquals(STRANGER, nextActivity().getStringExtra("new_phone_number"));

        int logs = core.getCallLogs().length;
        // A long press opens a popup, and its first item deletes the row's log.
        list.getChildAt(0).performLongClick();
        AdapterView<?> items = (AdapterView<?>) shadowOf(app).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        later(500);
        // The core holds one log fewer and the list one row fewer.
        assertEquals(logs - 1, core.getCallLogs().length);
        assertEquals(1, list.getAdapter().getItemCount());

        // Delete all asks for confirmation, and the positive button removes every log and shows
        // the empty view.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_call_history_delete_all));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(0, core.getCallLogs().length);
        assertEquals(View.VISIBLE, main.findViewById(R.id.call_history_empty).getVisibility());
    }

    /** The toolbar when it offers to save the number as a contact, else null. */
    private static Toolbar saveMenu(Activity details) {
        Toolbar toolbar = details.findViewById(R.id.call_log_details_toolbar);
        return toolbar.getMenu().findItem(R.id.menu_call_log_save) == null ? null : toolbar;
    }

    /**
     * Reads text from one visible row; index counts the children on screen, not adapter positions.
     */
    private static String row(RecyclerView list, int index, int id) {
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }
}
