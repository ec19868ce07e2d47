/*
 * Feeds ErrorToaster.showErrorToast with Volley errors, with and without a server body, and reads
 * back the text of the latest toast.
 */
package com.brinerex.util;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.brinerex.App;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The error toast: the server's message in the app's language, else a general one. */
@RunWith(RobolectricTestRunner.class)
public class ErrorToasterTest {
    private static final String BOTH = "{\"message\": {\"en\": \"Wrong code\", \"sr\": \"Pogrešan kod\"}}";

    @Test
    public void toastShowsTheServersMessageInTheAppsLanguageElseAGeneralError() {
        // Before setLocale, the app's language gives the sr text.
        assertEquals("Pogrešan kod", toastFor(answer(BOTH)));
        App.getInstance().setLocale("en");
        assertEquals("Wrong code", toastFor(answer(BOTH)));
        assertEquals("Server error. Please try again later.",
                toastFor(answer("{\"message\": {\"sr\": \"Pogrešan kod\"}}")));
        // An error with no network response gives the no-connection message.
        assertEquals("No connection. Check your internet connection and try again.", toastFor(new VolleyError()));
    }

    private static VolleyError answer(String body) {
        // A 400 answer with a JSON content type, so the body is read as the server's message.
        return new VolleyError(new NetworkResponse(400, body.getBytes(StandardCharsets.UTF_8), false, 0,
                Collections.singletonList(new com.android.volley.Header("Content-Type", "application/json; charset=utf-8"))));
    }

    private static String toastFor(VolleyError error) {
        ErrorToaster.showErrorToast(RuntimeEnvironment.getApplication(), error);
        return ShadowToast.getTextOfLatestToast().toString();
    }
}
