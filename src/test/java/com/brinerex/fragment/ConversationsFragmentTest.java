/*
 * Drives the main screen's SMS tab under Robolectric against the shared Phone stub. setUp signs
 * in, seeds one saved contact with a photo and two incoming texts on the API stub, and starts the
 * main activity. It then runs the MessagesService full load on its own thread, opens the tab and
 * waits for both conversations to show. The tests find rows by their shown name through
 * ContactsFragmentTest's helpers. Because the list changes after the provider does, each step
 * waits on the list rather than assuming when a change has reached it.
 */
package com.brinerex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brinerex.MainActivity;
import com.brinerex.MessageComposeActivity;
import com.brinerex.MessagesActivity;
import com.brinerex.R;
import com.brinerex.content.MessagesContract.Messages;
import com.brinerex.services.MessagesService;
import com.brinerex.stubs.ContactsProviderStub;
import com.brinerex.stubs.Phone;
import com.brinerex.util.MessageStore;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The conversations list, filled from the API by the start's first message load. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsFragmentTest {
    /**
     * Shared by setUp and every test; all rows are looked up in this activity's views.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        Phone.signIn("381641234567");
        ContactsProviderStub.addPhoto(ContactsProviderStub.addContact("Ana", "064 5555555"));
        Phone.api.textFrom("381645555555", "381641234567", "Zdravo");
        // No contact has this number, so its row shows the raw number and no photo.
        Phone.api.textFrom("381669999999", "381641234567", "Ko je ovo?");
        main = Phone.startMain(new Intent()).get();

        // The start queues the first full load; its job runs off the main thread, as the system runs it.
        MessagesService service = Robolectric.buildService(MessagesService.class).create().get();
        // Reached by reflection because the method is not callable from this package;
        // MessagesServiceTest, inside the services package, calls it directly.
        Method work = MessagesService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Thread job = new Thread(() -> {
            try {
                // With load_all set, the service does the full load instead of the sync of new
                // texts that an sms push queues.
                work.invoke(service, new Intent().putExtra("load_all", true));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        job.start();
        // Any exception from onHandleWork arrives wrapped and ends only the worker thread, so this
        // wait still passes and the failure shows later as missing rows.
        assertTrue(Phone.waitFor(() -> !job.isAlive()));

        main.findViewById(R.id.main_tab_sms).performClick();
        // The wait's result is not asserted; each test checks the names itself.
        Phone.waitFor(() -> names().size() == 2);
    }

    private List<String> names() {
        return ContactsFragmentTest.rowTexts(main, R.id.conversations_list, R.id.conversation_name);
    }

    private View row(String name) {
        return ((ViewGroup) main.findViewById(R.id.conversations_list)).getChildAt(names().indexOf(name));
    }

    @Test
    public void textsShowUnderTheContactsNameAndOpenTheThread() {
        List<String> names = names();
        // Sorting drops the list's own order from the check; natural order puts the digits of the
        // raw number before "Ana".
        names.sort(null);
        assertEquals(Arrays.asList("381669999999", "Ana"), names);
        assertTrue(ContactsFragmentTest.rowTexts(main, R.id.conversations_list, R.id.conversation_last_message).contains("Zdravo"));
        assertTrue(ContactsFragmentTest.showsPhoto(row("Ana"), R.id.conversation_thumb));
        // Only the saved contact with a photo shows one in the thumbnail.
        assertFalse(ContactsFragmentTest.showsPhoto(row("381669999999"), R.id.conversation_thumb));

        row("Ana").performClick();
        Intent thread = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals("381645555555", thread.getStringExtra("phoneNumber"));
        assertEquals("Ana", thread.getStringExtra("contactName"));

        shadowOf(main).clickMenuItem(R.id.menu_sms_compose);
        assertEquals(MessageComposeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A text from a new number shows its conversation in bold until the thread marks it read.
        String number = "381601112222";
        // The text goes straight into the messages provider, not through the API, so the row must
        // appear from the provider change alone.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Messages.CONTENT_URI,
                MessageStore.buildMessageValues("903", number, "Jesi tu?", new Date(), false, false));
        assertTrue(Phone.waitFor(() -> names().contains(number) && bold(row(number))));
        MessageStore.markAsRead(main, number);
        // The row stays in the list after markAsRead and only its name style changes.
        assertTrue(Phone.waitFor(() -> !bold(row(number))));
    }

    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.conversation_name)).getTypeface();
        // Only exactly BOLD counts; a null typeface means the default style and is not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    @Test
    public void deletedConversationsLeaveTheListAndTheLastOneShowsItIsEmpty() {
        for (String name : new String[] {"Ana", "381669999999"}) {
            // The long press opens a popup menu whose first item deletes the conversation.
            row(name).performLongClick();
            ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            shadowOf(menu).performItemClick(0);
            // Each deletion must leave the list before the next long press, because row() works by
            // the index of a name in the current rows.
            Phone.waitFor(() -> !names().contains(name));
        }
        assertEquals(0, names().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.conversations_empty).getVisibility());
    }
}
