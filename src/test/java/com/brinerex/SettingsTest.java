/*
 * Drives the settings tab of MainActivity for a signed-in user: setting, changing and removing an
 * email, switching the language, and deleting the account. setUp opens the settings tab, and each
 * test acts through click(), type() and answerDialog(). click() and answerDialog() run
 * Phone.idle() after acting, so the work a tap starts has run before the next check. Answers that
 * come back from the stub API are checked through Phone.waitFor on the toast text or the fragment
 * shown.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.brinerex.content.DatabaseHelper;
import com.brinerex.content.MessagesContract;
import com.brinerex.fragment.settings.ManageEmailFragment;
import com.brinerex.fragment.settings.SetEmailFragment;
import com.brinerex.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (email, language, deleting the account). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.signIn("381641234567");
        // The controller is kept because the language test reads the activity from it again after
        // a language change.
        controller = Phone.startMain(new Intent());
        main = controller.get();
        click(R.id.navigation_settings);
    }

    @Test
    public void emailIsSetChangedAndRemoved() {
        openEmail(SetEmailFragment.class);
        type(R.id.email_input, "me@example");
        click(R.id.email_done);
        // The first value is refused on the spot with the invalid toast; the second is saved
        // through the API.
        assertEquals(main.getString(R.string.settings_manage_account_email_invalid), ShadowToast.getTextOfLatestToast());
        type(R.id.email_input, "me@example.com");
        click(R.id.email_done);
        assertToast(R.string.settings_manage_account_save_success);

        // Once an email is saved, the same entry opens the manage screen, prefilled with the saved
        // value.
        openEmail(ManageEmailFragment.class);
        assertEquals("me@example.com", text(R.id.email_manage_input));
        type(R.id.email_manage_input, "new@example.com");
        click(R.id.email_manage_done);
        assertToast(R.string.settings_manage_account_change_success);

        openEmail(ManageEmailFragment.class);
        assertEquals("new@example.com", text(R.id.email_manage_input));
        // An empty value on the manage screen asks to delete the email, confirmed by the dialog's
        // positive button; afterwards the entry opens the set screen again.
        type(R.id.email_manage_input, "");
        click(R.id.email_manage_done);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertToast(R.string.settings_manage_account_delete_success);
        openEmail(SetEmailFragment.class);
    }

    @Test
    public void languageChoiceReloadsTheScreenInThatLanguage() {
        click(R.id.settings_language);
        click(R.id.choose_language_sr);
        // Choosing Serbian keeps the same activity instance and shows Serbian tab text.
        assertSame(main, controller.get());
        assertEquals("Pozivi", text(R.id.main_tab_calls));

        click(R.id.choose_language_en);
        // After English is chosen the activity is read from the controller again before its views
        // are checked, since the instance can be replaced.
        main = controller.get();
        assertEquals("en", App.getLocale());
        assertEquals("Calls", text(R.id.main_tab_calls));
        assertEquals("Settings", text(R.id.navigation_settings));
    }

    @Test
    public void accountIsDeletedOnlyOnceConfirmedAndTakenByTheApi() {
        // A message row is stored so the final query can show that deleting the account empties
        // the messages table.
        ContentValues message = new ContentValues();
        message.put(DatabaseHelper.MESSAGES_COLUMN_NUMBER, "381697654321");
        message.put(DatabaseHelper.MESSAGES_COLUMN_MESSAGE, "Hi");
        main.getContentResolver().insert(MessagesContract.Messages.CONTENT_URI, message);
        click(R.id.settings_delete_account);

        click(R.id.delete_account_button);
        // The negative answer deletes nothing; the account is still there for the next attempt.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // Signed in on another phone since: the API refuses the app's key.
        Phone.api.signUp("381641234567");
        click(R.id.delete_account_button);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.waitFor(() -> "Prijavite se ponovo".equals(ShadowToast.getTextOfLatestToast())));
        // A refused key leaves the user signed in, with only the toast shown.
        assertTrue(App.isLoggedIn());

        // Signing in again gives a key the API takes, so this deletion finishes the screen, signs
        // out, starts IntroActivity and leaves no messages.
        Phone.signIn("381641234567");
        click(R.id.delete_account_button);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.waitFor(main::isFinishing));
        assertFalse(App.isLoggedIn());
        assertEquals(IntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        try (Cursor left = main.getContentResolver().query(MessagesContract.Messages.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
    }

    /** Opens the email entry of the settings: the screen for the email the API has. */
    private void openEmail(Class<?> screen) {
        click(R.id.settings_manage_account);
        assertTrue(Phone.waitFor(() -> screen.isInstance(
                main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container))));
    }

    private void assertToast(int text) {
        // The toast comes after the API answers, so its text is waited for rather than read at
        // once.
        assertTrue(Phone.waitFor(() -> main.getString(text).equals(ShadowToast.getTextOfLatestToast())));
    }

    private void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Phone.idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        Phone.idle();
    }

    private void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
