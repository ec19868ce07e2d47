/*
 * Each test starts from a fresh Robolectric application with empty preferences, so the first value
 * each one asserts is the default.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.TransportType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preferences the sign-up and start rest on: language, credentials and SIP transport. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void languageIsSerbianUntilAnotherIsSetAndThenTheStringsFollowIt() {
        assertEquals("sr", App.getLocale());
        App.getInstance().setLocale("en");
        assertEquals("en", App.getLocale());
        // The English server error text shows that setLocale switches the resources and does not
        // only store the code.
        assertEquals("Server error. Please try again later.",
                RuntimeEnvironment.getApplication().getString(R.string.error_server));
    }

    @Test
    public void resetSignsOutButKeepsTheIntroShown() {
        App.saveCredentials("381641234567", "key", "pass");
        assertTrue(App.isLoggedIn());
        assertEquals("key", App.getAuthHeaders().get("Auth-Key"));
        App.resetAppPreferences();
        assertFalse(App.isLoggedIn());
        assertNull(App.getApiKey());
        // Read with a false default, so a true result means the flag is still stored after the
        // reset.
        assertTrue(App.getPreferences().getBoolean("intro_shown", false));
    }

    @Test
    public void sipTransportIsTlsUnlessTheServerNamesAnother() {
        assertEquals(TransportType.Tls, App.getSipTransport());
        App.saveSipServer("sip.example:5060", "tcp");
        assertEquals(TransportType.Tcp, App.getSipTransport());
        // A null transport falls back to TLS, even after TCP was saved before.
        App.saveSipServer("sip.example:443", null);
        assertEquals(TransportType.Tls, App.getSipTransport());
    }
}
