/*
 * Drives the compose screen against a signed-in stub phone and checks the Messages rows left after
 * a send. Each recipient goes through type(), which sets the field and fires the done action. A
 * valid number becomes a label in the label container. An invalid one leaves a toast that toast()
 * reads and then clears. Sent rows are found by self=1 and the message text, and their number
 * column holds the stored form: country code 381 in place of a leading 0 or +381, with no spaces.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brinerex.content.MessagesContract.Messages;
import com.brinerex.stubs.ContactsProviderStub;
import com.brinerex.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new text to one or more recipients. */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeActivityTest {
    private MessageComposeActivity compose;
    private EditText to;

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.signIn("381641234567");
        // Phone.setUp and signIn run before the activity is built, so it starts with that state;
        // setup() takes it to resumed so the views exist for findViewById.
        compose = Robolectric.buildActivity(MessageComposeActivity.class).setup().get();
        to = compose.findViewById(R.id.messages_to_input);
    }

    private void type(String recipient) {
        to.setText(recipient);
        // The done action is what turns the text into a recipient; setting the text alone, as the
        // name search below does, only feeds the contact list.
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        // Resetting here means the next call sees only toasts shown after this one, never a stale
        // one.
        ShadowToast.reset();
        return text;
    }

    @Test
    public void sendsOneTextToATypedAndAPickedRecipient() {
        ContactsProviderStub.addContact("Ana Petrović", "+381 66 1234567");
        // The x makes the number invalid, so no label is added.
        type("06512x");
        assertEquals(compose.getString(R.string.message_compose_invalid_recipient), toast());
        type("0651234567");
        to.setText("Ana");
        RecyclerView contacts = compose.findViewById(R.id.messages_contact_list);
        // Typing a name fills the contact list; the stub holds one matching contact, so exactly
        // one row appears to be tapped.
        assertTrue(Phone.waitFor(() -> contacts.getChildCount() == 1));
        contacts.getChildAt(0).performClick();
        type("+381651234567");
        // +381651234567 is the same number as the 0651234567 typed before, only in another form,
        // so it is refused and the labels stay at two: the typed one and the picked one.
        assertEquals(compose.getString(R.string.messages_duplicate_recipient), toast());
        assertEquals(2, ((ViewGroup) compose.findViewById(R.id.messages_number_label_container)).getChildCount());

        ((EditText) compose.findViewById(R.id.messages_input)).setText("Dođite u 8");
        compose.findViewById(R.id.messages_send).performClick();
        assertTrue(Phone.waitFor(compose::isFinishing));
        try (Cursor sent = compose.getContentResolver().query(Messages.CONTENT_URI, new String[] {"number"},
                "self=1 AND message=?", new String[] {"Dođite u 8"}, "number")) {
            assertEquals(2, sent.getCount());
            sent.moveToFirst();
            // Rows are ordered by number, so the typed 065 number comes before the picked
            // contact's 066 number.
            assertEquals("381651234567", sent.getString(0));
            sent.moveToNext();
            assertEquals("381661234567", sent.getString(0));
        }
    }

    @Test
    public void withNoLabelTheTypedNumberIsTheRecipientAndARemovedLabelIsNotSentTo() {
        ViewGroup labels = compose.findViewById(R.id.messages_number_label_container);
        type("0651234567");
        // Tapping a label removes it.
        labels.getChildAt(0).performClick();
        assertEquals(0, labels.getChildCount());
        type("12345");
        assertEquals(compose.getString(R.string.message_compose_invalid_recipient), toast());
        // A refused number stays in the field so it can be corrected.
        assertEquals("12345", to.getText().toString());

        ((EditText) compose.findViewById(R.id.messages_input)).setText("Zdravo");
        compose.findViewById(R.id.messages_send).performClick();
        // With no labels the field's text is the recipient, so a send with 12345 still in it is
        // refused the same way.
        assertEquals(compose.getString(R.string.message_compose_invalid_recipient), toast());
        to.setText("066 123 4567");
        // The failure is armed just before the send so that send's request is the one that fails;
        // the error toast shows and the screen stays open.
        Phone.api.failNext(500);
        compose.findViewById(R.id.messages_send).performClick();
        assertTrue(Phone.waitFor(() -> compose.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(compose.isFinishing());
        // The typed number the send took is a label now, which the user can remove.
        assertEquals(1, labels.getChildCount());

        // The retry goes to the label alone, so the table holds only the 066 number and nothing
        // for the removed 065 label.
        compose.findViewById(R.id.messages_send).performClick();
        assertTrue(Phone.waitFor(compose::isFinishing));
        try (Cursor sent = compose.getContentResolver().query(Messages.CONTENT_URI, new String[] {"number"}, null, null, null)) {
            assertEquals(1, sent.getCount());
            sent.moveToFirst();
            assertEquals("381661234567", sent.getString(0));
        }
    }
}
