/*
 * Checks what MessageListenerService does for each push type and for a new push token, plus the
 * one-time sending of profile info from the main screen. Pushes are fed in as Firebase receive
 * intents to a freshly built service, and their effects are read back from Robolectric's records
 * of started services, posted notifications and work queued through the shared
 * WorkKeepingJobScheduler. Services that a push only starts are not run by Robolectric, so the
 * token test starts RegistrationService itself and then polls the stubbed API.
 */
package com.brinerex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.brinerex.App;
import com.brinerex.MainActivity;
import com.brinerex.R;
import com.brinerex.services.MessagesService;
import com.brinerex.services.MessagesServiceTest;
import com.brinerex.services.SipService;
import com.brinerex.stubs.Phone;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pushes of each type, the push token and the profile info reach the API. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessagesServiceTest.WorkKeepingJobScheduler.class)
public class MessageListenerServiceTest {
    private static final String ME = "381641234567";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MessagesServiceTest.WorkKeepingJobScheduler.reset();
        Phone.setUp();
        Phone.signIn(ME);
    }

    /**
     * Arguments come in key and value pairs; an odd count reads past the end and throws.
     */
    private static void push(String... data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_RECEIVE);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(MessageListenerService.class, intent).create().startCommand(0, 1);
        Phone.idle();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void eachTypeOfPushDoesItsWork() {
        push("type", "voip");
        // Robolectric only records a started service, so the voip push is checked by the intent it
        // started.
        assertEquals(SipService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        push("type", "sms");
        Intent sync = MessagesServiceTest.WorkKeepingJobScheduler.work.get(0);
        assertEquals(MessagesService.class.getName(), sync.getComponent().getClassName());
        // A missing extra reads as false, so this passes whether the sms push omits load_all or
        // sets it false.
        assertFalse(sync.getBooleanExtra("load_all", false));

        push("type", "bonus", "msisdn", "381651234567");
        // Each push type posts under its own id, 3, 4 and 5, and the bonus text gets the number
        // with a leading plus.
        assertEquals(app.getString(R.string.bonus_notification_text, "+381651234567"),
                notification(3).extras.getString(Notification.EXTRA_TEXT));
        push("type", "purchase", "txt", "Small");
        assertEquals(app.getString(R.string.buy_plan_notification_message, "Small"),
                notification(4).extras.getString(Notification.EXTRA_TEXT));
        push("type", "planexp", "expdays", "3");
        assertEquals(app.getString(R.string.notification_plan_expires_message, "3"),
                notification(5).extras.getString(Notification.EXTRA_TEXT));
        Intent buy = shadowOf(notification(5).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), buy.getComponent().getClassName());
        // Tapping the plan-expiry notification opens the main screen asking it to show the
        // purchase.
        assertTrue(buy.getBooleanExtra("show_purchase", false));
    }

    /** Hands the app a new push token, as the phone does. */
    private static void newToken(String token) {
        // FirebaseMessagingService routes ACTION_NEW_TOKEN with EXTRA_TOKEN to onNewToken, which
        // is how the phone delivers a fresh token.
        Robolectric.buildService(MessageListenerService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token)).create().startCommand(0, 1);
    }

    @Test
    public void aNewTokenIsSentToTheApiOnlyForASignedInUser() throws Exception {
        // Two rounds, so a later token replaces the first on the API and is not skipped.
        for (String token : new String[] {"t1", "t2"}) {
            newToken(token);
            Intent registration = shadowOf(app).getNextStartedService();
            assertEquals(RegistrationService.class.getName(), registration.getComponent().getClassName());
            // Robolectric only records the start, so the registration service is run here with the
            // intent it was given.
            Robolectric.buildService(RegistrationService.class, registration).create().startCommand(0, 1);
            assertTrue(Phone.waitFor(App::isTokenSent));
            JSONObject sent = Phone.api.tokensOf(ME);
            assertEquals(token, sent.getString("O"));
            // The same token is sent under both the O and V keys.
            assertEquals(token, sent.getString("V"));
        }

        App.resetAppPreferences();
        newToken("t3");
        // With the app preferences reset, a new token starts no registration service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theMainScreenSendsTheProfileInfoOnce() throws Exception {
        Phone.startMain(new Intent());
        // Once the app has the server's answer, not only once the server has the info.
        assertTrue(Phone.waitFor(() -> App.getPreferences().getBoolean("info_sent", false)));
        // The info carries the country as the two-letter code rs.
        assertEquals("rs", Phone.api.infoOf(ME).getString("iso2"));

        Phone.api.reset();
        // The API reset drops its accounts, so the user signs up again before the second start.
        Phone.signIn(ME);
        Phone.startMain(new Intent());
        // The 2000 limit is expected to run out, since the kept info_sent flag means nothing
        // reaches the API on this second start.
        assertFalse(Phone.waitFor(() -> Phone.api.infoOf(ME) != null, 2000));
    }
}
