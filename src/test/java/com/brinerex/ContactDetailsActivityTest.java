/*
 * Drives the app through Robolectric against stubbed contacts and a stubbed API to test which
 * contacts count as callable, what the details screen offers, and how the new-contact form stores
 * its input. Each test starts signed in from setUp. The callable check runs only when the main
 * screen starts its service, and startMainAndRunCheck then runs that service by hand. The first
 * test follows a contact from the list to its details and on to a texting thread. The second
 * covers the check's retry and expiry rules, and the third the rows the form saves in the contacts
 * provider.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinerex.fragment.ContactsFragmentTest;
import com.brinerex.services.PhoneNumberCheckService;
import com.brinerex.stubs.ContactsProviderStub;
import com.brinerex.stubs.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contact details, the new-contact form and the callable-contacts check. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {
    /**
     * Runs before each test, so every test begins from Phone.setUp and a sign-in as the same
     * number.
     */
    @Before
    public void setUp() {
        Phone.setUp();
        Phone.signIn("381641234567");
    }

    /** Starts the main screen; true when it asked for the callable check, which then runs as the system would. */
    private static boolean startMainAndRunCheck() {
        Phone.startMain(new Intent());
        boolean checked = false;
        // Drains every started service, not just the first, so a later call only sees services
        // started after this one; only the check service is actually run.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (PhoneNumberCheckService.class.getName().equals(intent.getComponent().getClassName())) {
                // Robolectric does not run started services by itself, so the check is created
                // here and given one start command, with flags 0 and start id 1.
                Robolectric.buildService(PhoneNumberCheckService.class, intent).create().startCommand(0, 1);
                checked = true;
            }
        }
        return checked;
    }

    @Test
    public void checkLeavesOnlyAppUsersAndTheirCallableNumbersToCallOrText() {
        // Registering this number as an app user makes only Ana's first number callable; none of
        // Bora's numbers belongs to an app user.
        Phone.api.signUp("381641111111");
        // The first number is stored with spaces, and the later assertions expect it shown and
        // passed on exactly as stored.
        ContactsProviderStub.addContact("Ana", "064 111 1111", "0652222222");
        ContactsProviderStub.addContact("Bora", "0663333333");
        assertTrue(startMainAndRunCheck());
        // The check's result is read through App, and the test waits until it is no longer null.
        assertTrue(Phone.waitFor(() -> App.getCallableContactsIds() != null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_contacts).performClick();
        // The list fills asynchronously, so the test waits for any row before comparing; Bora must
        // be missing because he has no callable number.
        Phone.waitFor(() -> !ContactsFragmentTest.rowTexts(main, R.id.contacts_list, R.id.contact_name).isEmpty());
        assertEquals(Arrays.asList("Ana"), ContactsFragmentTest.rowTexts(main, R.id.contacts_list, R.id.contact_name));

        ((ViewGroup) main.findViewById(R.id.contacts_list)).getChildAt(0).performClick();
        Activity details = Phone.followStartedActivity();
        assertEquals("Ana", details.getTitle().toString());
        ViewGroup numbers = details.findViewById(R.id.contact_details_container);
        // There is only one row because Ana's second number is not callable, so the details screen
        // leaves it out.
        assertEquals(1, numbers.getChildCount());
        assertEquals("064 111 1111", ((TextView) numbers.findViewById(R.id.contact_details_number)).getText().toString());
        numbers.findViewById(R.id.contact_details_sms).performClick();
        // The SMS button opens MessagesActivity with the number in the "phoneNumber" extra,
        // spacing kept.
        Intent thread = shadowOf(details).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("064 111 1111", thread.getStringExtra("phoneNumber"));
    }

    @Test
    public void refusedCheckIsRetriedAtTheNextStartAndADoneOneAfterAWeek() {
        ContactsProviderStub.addContact("Ana", "0641111111");
        Phone.api.signUp("381641234567"); // signed in elsewhere: the server refuses the app's key
        assertTrue(startMainAndRunCheck());
        // The condition never holds, so this only waits out the 1000 limit, giving the refused
        // check time to end.
        Phone.waitFor(() -> false, 1000);
        // A refused check leaves the result marked expired, which is what makes the next start ask
        // again.
        assertTrue(App.isCallableContactsExpired());

        // A fresh sign-in gives the app a key that the server accepts again.
        Phone.signIn("381641234567");
        assertTrue(startMainAndRunCheck());
        assertTrue(Phone.waitFor(() -> !App.isCallableContactsExpired()));
        // Once a check has succeeded, an immediate restart does not ask for another one.
        assertFalse(startMainAndRunCheck());

        // Moves the last sync back eight days, past the one-week limit, so the next start has to
        // check again.
        App.getPreferences().edit().putLong("callable_contacts_last_sync",
                System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        assertTrue(startMainAndRunCheck());
    }

    @Test
    public void newContactTakesAtMostFiveNumbersSkipsEmptyOnesAndKeepsThePhoto() throws Exception {
        Activity form = Robolectric.buildActivity(ContactManageActivity.class).setup().get();
        // Six taps on add, but the form stops at five number fields.
        for (int i = 0; i < 6; i++) {
            form.findViewById(R.id.manage_contact_number_add).performClick();
        }
        ViewGroup fields = form.findViewById(R.id.add_contact_number_container);
        assertEquals(5, fields.getChildCount());
        // The second field stays empty and must not become a stored number.
        String[] typed = {"0641111111", "", "0642222222", "0643333333", "0644444444"};
        for (int i = 0; i < 5; i++) {
            ((TextView) fields.getChildAt(i)).setText(typed[i]);
        }
        ((TextView) form.findViewById(R.id.add_contact_first_name)).setText("Iva");

        // Writes a real 40 by 30 PNG into the cache so the form has an image to read when the pick
        // result arrives.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        form.findViewById(R.id.manage_contact_photo).performClick();
        // The photo button asks for content with ACTION_GET_CONTENT, and the test answers that
        // request with the file's Uri as a picker would.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        form.findViewById(R.id.manage_contact_save).performClick();
        assertTrue(form.isFinishing());

        List<String> stored = new ArrayList<>();
        // Rows are sorted by _id so the expected list can follow the order in which the fields
        // were filled.
        try (Cursor phones = form.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, "display_name = 'Iva'", null, "_id")) {
            while (phones.moveToNext()) {
                stored.add(phones.getString(0));
            }
        }
        assertEquals(Arrays.asList("0641111111", "0642222222", "0643333333", "0644444444"), stored);
        try (Cursor contact = form.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.PHOTO_THUMBNAIL_URI}, null, null, null)) {
            // The first contact row must carry a thumbnail URI once the picked photo has been
            // saved with the contact.
            assertTrue(contact.moveToFirst());
            assertNotNull(contact.getString(0));
        }
    }
}
