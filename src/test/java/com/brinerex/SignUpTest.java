/*
 * Runs the sign-up path in IntroActivity as a user meets it: the number form with its SIM-derived
 * country prefix, the SMS code screen, a code read from an SMS, and the friend invite that leads
 * to MainActivity with or without the bonus screen. The SIM country is set on the shadowed
 * TelephonyManager before the app starts. openSignUp() starts MainActivity, follows it to the
 * intro, grants permissions, and stores the intro in the field the view helpers read. Codes come
 * from the stub API's last SMS to NUMBER with its non-digits stripped, so no test holds a code of
 * its own.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinerex.fragment.BonusFragment;
import com.brinerex.fragment.ConfirmCodeFragment;
import com.brinerex.fragment.FriendInviteFragment;
import com.brinerex.services.SipService;
import com.brinerex.stubs.Phone;
import com.google.android.gms.auth.api.phone.SmsRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sign-up by phone number, the SMS code and the friend invite, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private static final String NUMBER = "381641234567";
    private static final String FRIEND = "381647654321";
    /**
     * Set by openSignUp(); every view, text and screen helper reads through it, so none may run
     * before a sign-up is opened.
     */
    private IntroActivity intro;

    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void numberWithTheSimCountrysPrefixAndTheTermsTickedGetsTheCodeScreen() {
        sim("hr");
        openSignUp();
        assertTrue(Phone.waitFor(this::formShown));
        // A Croatian SIM selects that country in the spinner and puts +385 in the prefix field.
        assertEquals("Hrvatska", ((Spinner) view(R.id.register_country_spinner)).getSelectedItem());
        assertEquals("+385", text(R.id.register_number_prefix));
        enterNumber("911234567");
        // Each number refused before any request leaves register_progress GONE; the assertion
        // message names the case.
        assertEquals("terms box not ticked", View.GONE, view(R.id.register_progress).getVisibility());
        view(R.id.register_terms_privacy_checkbox).performClick();
        enterNumber("12345");
        assertEquals("five digits", View.GONE, view(R.id.register_progress).getVisibility());
        ((TextView) view(R.id.register_number_prefix)).setText(null);
        enterNumber("911234567");
        assertEquals("no prefix", View.GONE, view(R.id.register_progress).getVisibility());
        ((TextView) view(R.id.register_number_prefix)).setText("+385");
        enterNumber("9112345678901");
        // Thirteen digits get past the silent checks but are refused with a toast.
        assertTrue(toast("Neispravan broj telefona"));
        enterNumber("911234567");
        assertTrue(Phone.waitFor(() -> screen() instanceof ConfirmCodeFragment));
        // The accepted number is the prefix digits plus the typed ones: 385 and 911234567 give
        // 385911234567, which the code screen names and which the stub API sent an SMS to.
        assertTrue(text(R.id.code_title).contains("385911234567"));
        assertNotNull(Phone.api.lastSmsTo("385911234567"));
    }

    @Test
    public void signUpStaysClosedWithoutASimOrForASimOfACountryNotAllowed() {
        sim("");
        openSignUp();
        assertTrue(toast("Za registraciju je potrebna SIM kartica."));
        // An empty country means no SIM; the form stays hidden and only a toast is shown.
        assertFalse(formShown());
        sim("us");
        openSignUp();
        assertTrue(toast("Registracija nije dostupna u zemlji vaše SIM kartice."));
        assertFalse(formShown());
    }

    @Test
    public void codeSignsAnExistingUserInAndOpensTheMainScreen() {
        // NUMBER already exists at the API, so the right code signs in and goes to the main screen
        // instead of the friend invite.
        Phone.api.signUp(NUMBER);
        toCodeScreen();
        enterCode("12345");
        // A wrong code keeps the code screen and shows the toast; the resend then sends a new SMS,
        // which code() reads next.
        assertTrue(toast("Pogrešan kod"));
        view(R.id.code_resend).performClick();
        assertTrue(toast("Novi kod je poslat."));
        enterCode(code());
        assertTrue(Phone.waitFor(intro::isFinishing));
        assertEquals(NUMBER, App.getMsisdn());
        assertEquals("sip2.calling-service.example:443", App.getSipServer());
        // Signing in also starts SipService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SipService.class.getName(), service.getComponent().getClassName());
        Activity main = Phone.followStartedActivity();
        Phone.allowPermissions(main);
        assertNotNull(main.findViewById(R.id.main_tabs_container));
    }

    @Test
    public void codeReadFromTheSmsIsFilledInAndSubmitted() {
        Phone.api.signUp(NUMBER);
        toCodeScreen();
        SmsRetriever.deliverSms(intro, "See you at 5\n");
        Phone.idle();
        // An SMS without the code leaves the input empty.
        assertEquals("", text(R.id.code_input));
        SmsRetriever.deliverSms(intro, Phone.api.lastSmsTo(NUMBER));
        Phone.idle();
        // The SMS the API sent fills the input with the code's digits and submits it without a
        // button press.
        assertEquals(code(), text(R.id.code_input));
        assertTrue(Phone.waitFor(intro::isFinishing));
        assertEquals(NUMBER, App.getMsisdn());
    }

    @Test
    public void friendsNumberGivesANewUserTheBonus() {
        // FRIEND exists at the API while NUMBER does not, so the code leads to the invite; the
        // user's own number is refused as a friend's.
        Phone.api.signUp(FRIEND);
        toFriendInvite();
        invite(NUMBER);
        assertTrue(toast("Taj broj nije broj prijatelja"));
        invite(FRIEND);
        assertTrue(Phone.waitFor(intro::isFinishing));
        MainActivity main = (MainActivity) Phone.followStartedActivity();
        Phone.allowPermissions(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof BonusFragment);
    }

    @Test
    public void newUserWhoSkipsTheInviteGetsTheMainScreenWithoutTheBonus() {
        toFriendInvite();
        view(R.id.friend_invite_skip).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes a missing show_bonus extra fail the check as well.
        assertFalse(next.getBooleanExtra("show_bonus", true));
    }

    private static void sim(String country) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso(country);
    }

    /** Starts the app as its launcher does and answers the permission prompt. */
    private void openSignUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        intro = (IntroActivity) Phone.followStartedActivity();
        Phone.allowPermissions(intro);
    }

    private void toCodeScreen() {
        openSignUp();
        assertTrue(Phone.waitFor(this::formShown));
        view(R.id.register_terms_privacy_checkbox).performClick();
        // With the prefix the form shows after Phone.setUp, these digits make NUMBER, the number
        // code() reads SMS for.
        enterNumber("641234567");
        assertTrue(Phone.waitFor(() -> screen() instanceof ConfirmCodeFragment));
    }

    private void toFriendInvite() {
        toCodeScreen();
        enterCode(code());
        assertTrue(Phone.waitFor(() -> screen() instanceof FriendInviteFragment));
    }

    private void enterNumber(String number) {
        ((TextView) view(R.id.register_number_input)).setText(number);
        view(R.id.register_button).performClick();
    }

    private void enterCode(String code) {
        ((TextView) view(R.id.code_input)).setText(code);
        view(R.id.code_button).performClick();
    }

    private void invite(String friend) {
        ((TextView) view(R.id.friend_invite_phone_number)).setText(friend);
        view(R.id.friend_invite_next).performClick();
    }

    private static String code() {
        // \D matches every non-digit, so the SMS text is reduced to the code's digits.
        return Phone.api.lastSmsTo(NUMBER).replaceAll("\\D", "");
    }

    private static boolean toast(String text) {
        // The toast follows an API answer, so its text is waited for.
        return Phone.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private boolean formShown() {
        return view(R.id.register_container).getVisibility() == View.VISIBLE;
    }

    private Fragment screen() {
        return intro.getSupportFragmentManager().findFragmentById(R.id.intro_content);
    }

    private View view(int id) {
        return intro.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
