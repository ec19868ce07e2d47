/*
 * Opens the one-number thread screen for a signed-in stub phone and checks sending, the read
 * state, the draft kept across screens, the per-message menu, the call action and refused numbers.
 * Messages are put in the provider with MessageStore.buildMessageValues before the screen opens,
 * so the list's adapter count and child rows show what the screen loaded. open() passes the number
 * in the phoneNumber extra and takes the activity to resumed. The tests that start from
 * ACTION_SENDTO build their own Intent with an smsto: URI instead. clickPopupItem() finds and taps
 * a popup menu entry by its title.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brinerex.content.MessagesContract.Messages;
import com.brinerex.core.CoreManager;
import com.brinerex.services.SipService;
import com.brinerex.stubs.Phone;
import com.brinerex.util.MessageStore;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The thread with one number. */
@RunWith(RobolectricTestRunner.class)
public class MessagesActivityTest {
    /**
     * ME is the signed-in number and PEER the thread's number, both in the stored form with the
     * country code and no plus.
     */
    private static final String ME = "381641234567";
    private static final String PEER = "381651234567";

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.signIn(ME);
        // The first test reads Phone.badge(), so the badge launcher is installed before every
        // test.
        Phone.installBadgeLauncher();
    }

    private static ActivityController<MessagesActivity> open(String number) {
        return Robolectric.buildActivity(MessagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class).putExtra("phoneNumber", number)).setup();
    }

    @Test
    public void sendsATextMarksTheThreadReadAndKeepsTheUnsentTextAsADraft() {
        RuntimeEnvironment.getApplication().getContentResolver().insert(Messages.CONTENT_URI,
                MessageStore.buildMessageValues("900", PEER, "Zdravo", new Date(), false, false));
        // The thread is opened by the local form with spaces, yet must show the message stored
        // under PEER; the two forms are matched.
        ActivityController<MessagesActivity> controller = open("065 123 4567");
        MessagesActivity thread = controller.get();
        RecyclerView list = thread.findViewById(R.id.messages_list);
        assertTrue(Phone.waitFor(() -> list.getAdapter().getItemCount() == 1));
        // Opening the thread leaves no unread message and a badge of zero.
        assertEquals(0, MessageStore.getUnreadCount(thread));
        assertEquals(0, Phone.badge());

        EditText input = thread.findViewById(R.id.messages_input);
        input.setText("Kako si?");
        // "Kako si?" is 8 characters of a 160-character part, giving 8/160.
        assertEquals("8/160", ((TextView) thread.findViewById(R.id.messages_counter)).getText().toString());
        thread.findViewById(R.id.messages_send).performClick();
        assertTrue(Phone.waitFor(() -> list.getAdapter().getItemCount() == 2));
        // A successful send clears the input.
        assertEquals("", input.getText().toString());

        input.setText("Vidimo se");
        // Tearing the screen down keeps the unsent text; a new screen for PEER must show it.
        controller.pause().stop().destroy();
        ActivityController<MessagesActivity> again = open(PEER);
        EditText draft = again.get().findViewById(R.id.messages_input);
        assertTrue(Phone.waitFor(() -> "Vidimo se".equals(draft.getText().toString())));

        // The draft sent, the screen left and new text typed: that text is the draft now.
        again.get().findViewById(R.id.messages_send).performClick();
        assertTrue(Phone.waitFor(() -> draft.length() == 0));
        // Pausing and resuming right after the send takes the screen through a save with an empty
        // field, so the text typed next must replace that, not the earlier draft.
        again.pause().resume();
        draft.setText("Do sutra");
        again.pause().stop().destroy();
        EditText next = open(PEER).get().findViewById(R.id.messages_input);
        assertTrue(Phone.waitFor(() -> "Do sutra".equals(next.getText().toString())));
    }

    @Test
    public void aMessageIsCopiedOrDeletedFromItsMenuAndTheBarCallsTheNumber() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(Messages.CONTENT_URI, MessageStore.buildMessageValues("901", PEER, "Prva", new Date(1000), true, false));
        // Two messages at 1000 and 2000 ms; the copy check shows child 1 holds the earlier one and
        // child 0 the later.
        resolver.insert(Messages.CONTENT_URI, MessageStore.buildMessageValues("902", PEER, "Druga", new Date(2000), true, true));
        MessagesActivity thread = open(PEER).get();
        RecyclerView list = thread.findViewById(R.id.messages_list);
        assertTrue(Phone.waitFor(() -> list.getChildCount() == 2));

        list.getChildAt(1).performLongClick();
        // The long press opens a popup menu in its own window, so its entry is reached through
        // clickPopupItem rather than the activity's views.
        clickPopupItem(thread.getString(R.string.action_copy));
        ClipboardManager clipboard = (ClipboardManager) thread.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Prva", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        list.getChildAt(0).performLongClick();
        clickPopupItem(thread.getString(R.string.action_delete));
        // Deleting child 0, the later message, leaves one item.
        assertTrue(Phone.waitFor(() -> list.getAdapter().getItemCount() == 1));

        // The call item places a call through CoreManager, so the SIP service is started and the
        // core must be ready before the menu item is clicked.
        ServiceController<SipService> sip = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        assertTrue(Phone.waitFor(CoreManager::isReady));
        shadowOf(thread).clickMenuItem(R.id.menu_messages_call);
        // The current call's remote user is PEER, the thread's number.
        assertEquals(PEER, CoreManager.getCore().getCurrentCall().getRemoteAddress().getUsername());
        // The service is destroyed so its core does not outlive the test.
        sip.destroy();
    }

    @Test
    public void aNumberTheAppDoesNotTakeOrAFailedSendIsToldAndTheCounterCountsParts() {
        MessagesActivity refused = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+1 555 0100"))).create().get();
        // A +1 number is not taken: the activity finishes already in create() and only the toast
        // is left.
        assertTrue(refused.isFinishing());
        assertEquals(refused.getString(R.string.messages_number_not_allowed), ShadowToast.getTextOfLatestToast());

        MessagesActivity thread = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:065 123 4567"))).setup().get();
        EditText input = thread.findViewById(R.id.messages_input);
        TextView counter = thread.findViewById(R.id.messages_counter);
        // A zeroed char array of length 160 with every '\0' replaced gives 160 'a' characters,
        // exactly one full part.
        input.setText(new String(new char[160]).replace('\0', 'a'));
        assertEquals("160/160", counter.getText().toString());
        input.append("b");
        // 161 characters need two parts, with 1 character in the second, hence 1/160 (2).
        assertEquals("1/160 (2)", counter.getText().toString());

        Phone.api.failNext(500);
        input.setText("Zdravo");
        thread.findViewById(R.id.messages_send).performClick();
        assertTrue(Phone.waitFor(() -> thread.getString(R.string.error_server).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Zdravo", input.getText().toString());
        // After a failed send the text stays in the input and nothing is added to the list.
        assertEquals(0, ((RecyclerView) thread.findViewById(R.id.messages_list)).getAdapter().getItemCount());
    }

    private static void clickPopupItem(String title) {
        // Idling first lets the popup window be shown before it is searched.
        Phone.idle();
        ArrayList<View> found = new ArrayList<>();
        // The popup is not in the activity's view tree, so every root view WindowManagerGlobal
        // holds is searched for a view showing the title; if none does, found stays empty and
        // get(0) throws, failing the test.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            WindowManagerGlobal.getInstance().getRootView(name).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        }
        View row = found.get(0);
        // The text view is nested in its row, so the search climbs parents until it reaches the
        // view whose parent is the menu's AdapterView.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> menu = (AdapterView<?>) row.getParent();
        int position = menu.getPositionForView(row);
        // The row is clicked through the AdapterView with its position and item id, as a tap on
        // the menu would be; the idle after lets the click's work run.
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        Phone.idle();
    }
}
