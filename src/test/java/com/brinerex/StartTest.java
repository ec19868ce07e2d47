package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** Job 1: the start sends each user to the screen their state calls for. */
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
        assertEquals(new Locale("sr"), RuntimeEnvironment.getApplication().getResources().getConfiguration().locale);
    }

    @Test
    public void signedUpUserGetsTheMainScreenOnceThePermissionsAreGranted() {
        Phone.signIn("381641234567");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(shadowOf(main).getLastRequestedPermission());
        Phone.allowPermissions(main);
        Phone.followStartedActivity();
        Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        assertTrue(Phone.waitFor(CoreManager::isReady));
        assertNotNull(main.findViewById(R.id.main_tabs_container));
    }
}
