/*
 * Checks where MainActivity sends a user at start: a new user to IntroActivity in the Serbian
 * locale, a signed-in user to the main screen once permissions are granted, and a user with saved
 * credentials who has not accepted the terms to TermsAndPrivacyActivity first. Each test builds
 * MainActivity directly and follows what it starts through the shadowed application.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.brinerex.core.CoreManager;
import com.brinerex.services.SipService;
import com.brinerex.stubs.Phone;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start sends each user to the screen their state calls for. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Phone.setUp();
    }

    @Test
    public void newUserIsSentToSignUpInSerbian() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The Serbian locale is set on the application's configuration for a new user.
        assertEquals(new Locale("sr"), RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
    }

    @Test
    public void signedUpUserGetsTheMainScreenOnceThePermissionsAreGranted() {
        Phone.signIn("381641234567");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A signed-in user is first asked for permissions; nothing else is checked until they are
        // answered.
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        // A prompt the user cancels answers with no results: nothing is started.
        main.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Phone.allowPermissions(main);
        Phone.followStartedActivity();
        // The SIP service is started by hand and its core must be ready before the tabs container
        // is checked.
        Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        assertTrue(Phone.waitFor(CoreManager::isReady));
        assertNotNull(main.findViewById(R.id.main_tabs_container));
    }

    /** Terms not accepted -> the terms screen; accepting them opens the main screen. */
    @Test
    public void userWhoHasNotAcceptedTheTermsGetsThemBeforeTheMainScreen() {
        String[] keys = Phone.api.signUp("381641234567");
        // The keys are saved straight to the app without going through the sign-up form.
        App.saveCredentials("381641234567", keys[0], keys[1]);
        // The system runs no more of an activity that finished in onCreate.
        Robolectric.buildActivity(MainActivity.class).create();
        Activity terms = Phone.followStartedActivity();
        assertTrue(terms instanceof TermsAndPrivacyActivity);
        terms.findViewById(R.id.terms_privacy_button).performClick();
        // Accepting finishes the terms screen and starts the main screen, which still asks for
        // permissions.
        assertTrue(terms.isFinishing());
        Activity main = Phone.followStartedActivity();
        Phone.allowPermissions(main);
        assertNotNull(main.findViewById(R.id.main_tabs_container));
    }
}
