/*
 * Checks the contacts tab of MainActivity, whose rows come from ContactsProviderStub. It covers
 * adding a contact from the keypad, photos, search, the message and call buttons, the picker for
 * several numbers, the invite tab and the fast scroller. Contacts are added to the stub before
 * startMain() builds the activity. The list is read only after the contacts tab is clicked and its
 * rows are laid out. rowTexts() and showsPhoto() take the activity or row as an argument, so they
 * work on any RecyclerView with those view ids.
 */
package com.brinerex.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.App;
import com.brinerex.ContactDetailsActivity;
import com.brinerex.ContactManageActivity;
import com.brinerex.MainActivity;
import com.brinerex.MessagesActivity;
import com.brinerex.R;
import com.brinerex.core.CoreManager;
import com.brinerex.services.SipService;
import com.brinerex.stubs.ContactsProviderStub;
import com.brinerex.stubs.Phone;
import com.brinerex.widget.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The contacts list, fed by the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.signIn("381641234567");
    }

    private void startMain() {
        main = Phone.startMain(new Intent()).get();
    }

    /** The texts of one view of each row the list shows. */
    public static List<String> rowTexts(Activity activity, int listId, int textId) {
        RecyclerView list = activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // Only laid-out child rows are read, not every adapter item; a list id not on screen gives
        // an empty list rather than an error.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** True when the row's picture is the contact's photo (ContactsProviderStub.addPhoto), not the default one. */
    public static boolean showsPhoto(View row, int thumbId) {
        Drawable thumb = ((ImageView) row.findViewById(thumbId)).getDrawable();
        // A photo is told from the default picture by being a BitmapDrawable whose width is
        // PHOTO_SIZE, the size the stub gives its photos.
        return thumb instanceof BitmapDrawable && ((BitmapDrawable) thumb).getBitmap().getWidth() == ContactsProviderStub.PHOTO_SIZE;
    }

    private RecyclerView list() {
        return main.findViewById(R.id.contacts_list);
    }

    private List<String> names() {
        return rowTexts(main, R.id.contacts_list, R.id.contact_name);
    }

    @Test
    public void contactAddedFromTheKeypadShowsInTheListAndIsFoundBySearch() {
        ContactsProviderStub.addPhoto(ContactsProviderStub.addContact("Marko Marković", "0651111111"));
        startMain();
        // The taps spell 0645555555, the number the new contact is saved with.
        for (int id : new int[] {R.id.dialer_0_container, R.id.dialer_6, R.id.dialer_4, R.id.dialer_5, R.id.dialer_5,
                R.id.dialer_5, R.id.dialer_5, R.id.dialer_5, R.id.dialer_5, R.id.dialer_5}) {
            main.findViewById(id).performClick();
        }
        main.findViewById(R.id.dialer_add_contact).performClick();
        Activity form = Phone.followStartedActivity();
        assertEquals(ContactManageActivity.class, form.getClass());
        ((TextView) form.findViewById(R.id.add_contact_first_name)).setText("Ana");
        ((TextView) form.findViewById(R.id.add_contact_last_name)).setText("Petrović");
        // The extra number row is left empty; saving still succeeds with the keypad number alone.
        form.findViewById(R.id.manage_contact_number_add).performClick(); // left empty
        form.findViewById(R.id.manage_contact_save).performClick();
        assertTrue(form.isFinishing());

        main.findViewById(R.id.main_tab_contacts).performClick();
        Phone.waitFor(() -> names().size() == 2);
        // Rows are sorted by name, so the new contact comes first; only the contact given a photo
        // shows one.
        assertEquals(Arrays.asList("Ana Petrović", "Marko Marković"), names());
        assertFalse(showsPhoto(list().getChildAt(0), R.id.contact_thumb));
        assertTrue(showsPhoto(list().getChildAt(1), R.id.contact_thumb));
        list().getChildAt(1).performClick();
        Activity details = Phone.followStartedActivity();
        assertEquals(ContactDetailsActivity.class, details.getClass());
        Drawable photo = ((ImageView) details.findViewById(R.id.contact_details_image)).getDrawable();
        // The details screen shows the same photo, rounded.
        assertEquals(ContactsProviderStub.PHOTO_SIZE, ((RoundedBitmapDrawable) photo).getBitmap().getWidth());

        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_contacts_search).getActionView();
        // "pet" matches only the new contact's last name.
        search.setQuery("pet", false);
        Phone.waitFor(() -> names().size() == 1);
        assertEquals(Arrays.asList("Ana Petrović"), names());
        // With the filtered list down to one row, the fast scroller is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.contacts_fast_scroller).getVisibility());

        list().getChildAt(0).findViewById(R.id.contact_message).performClick();
        Intent thread = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), thread.getComponent().getClassName());
        // The message button passes the keypad number unchanged as the phoneNumber extra.
        assertEquals("0645555555", thread.getStringExtra("phoneNumber"));

        // A tap while the list is being refreshed, before it is laid out again, opens nothing.
        shadowOf(main).clearNextStartedActivities();
        // notifyDataSetChanged without a layout pass leaves the old child views in place, so the
        // tap lands while the list is being refreshed.
        list().getAdapter().notifyDataSetChanged();
        list().getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void callAsksWhichNumberOnlyWhenTheContactHasSeveral() {
        // The first contact's first two numbers differ only in spacing and dashes, so the picker
        // lists two entries, keeping the form given first.
        ContactsProviderStub.addContact("Ana", "064 111 1111", "064-111-1111", "0652222222");
        ContactsProviderStub.addContact("Bora", "0663333333");
        startMain();
        Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        assertTrue(Phone.waitFor(CoreManager::isReady));
        main.findViewById(R.id.main_tab_contacts).performClick();
        Phone.waitFor(() -> names().size() == 2);

        list().getChildAt(0).findViewById(R.id.contact_call).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView numbers = picker.getListView();
        assertEquals(2, numbers.getCount());
        assertEquals("064 111 1111", numbers.getItemAtPosition(0));
        shadowOf(numbers).performItemClick(1);
        // Picking the second entry calls 0652222222, dialled as 381652222222.
        assertEquals("381652222222", CoreManager.getCore().getCurrentCall().getRemoteAddress().getUsername());
        // Ending the call leaves no current call, so the next check sees only the new one.
        CoreManager.getCore().terminateAllCalls();

        list().getChildAt(1).findViewById(R.id.contact_call).performClick();
        // A single number is called at once, with no picker.
        assertEquals("381663333333", CoreManager.getCore().getCurrentCall().getRemoteAddress().getUsername());
    }

    @Test
    public void inviteTabSharesMyNumberWithoutThePlus() {
        startMain();
        // The share text needs the nomad_number preference, which appears only after the main
        // screen has started, so it is waited for.
        Phone.waitFor(() -> App.getPreferences().contains("nomad_number"));
        main.findViewById(R.id.main_tab_contacts).performClick();
        Phone.idle();
        main.findViewById(R.id.contacts_invite_tab).performClick();
        Phone.idle();
        assertEquals(View.GONE, main.findViewById(R.id.contacts_add).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.contacts_invite_container).getVisibility());
        assertNull(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_contacts_search));

        main.findViewById(R.id.contacts_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared number has the country code but no plus; the text is the failure message.
        assertTrue(text, text.contains("381641234567") && !text.contains("+381"));

        main.findViewById(R.id.contacts_list_tab).performClick();
        Phone.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.contacts_add).getVisibility());
        assertNotNull(((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_contacts_search));
    }

    @Test
    public void fastScrollerShowsForALongListAndNamesTheLetterUnderTheHandle() {
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            // Each letter gets a two-digit suffix from 10 for A to 35 for Z, so all 26 numbers are
            // distinct and the same length.
            ContactsProviderStub.addContact(letter + "na", "06400000" + (letter - 'A' + 10));
        }
        startMain();
        main.findViewById(R.id.main_tab_contacts).performClick();
        Phone.waitFor(() -> !names().isEmpty());
        RecyclerViewFastScroller scroller = main.findViewById(R.id.contacts_fast_scroller);
        assertEquals(View.VISIBLE, scroller.getVisibility());

        View handle = scroller.findViewById(R.id.fastscroller_handle);
        // The press is at the handle's x and the scroller's full height, the bottom, which lands
        // on the last letter.
        scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, handle.getX() + 1, scroller.getHeight(), 0));
        Phone.idle();
        assertEquals("Z", ((TextView) scroller.findViewById(R.id.fastscroller_bubble)).getText().toString());
        // Scrolling by the handle brings the last contact into the laid-out rows.
        assertTrue(names().contains("Zna"));
    }
}
