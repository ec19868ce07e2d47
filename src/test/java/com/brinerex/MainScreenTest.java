/*
 * Checks how the main activity chooses its screen: the bottom tabs, the extras it is started or
 * re-sent with, and the back step from a purchase shown on top. assertShown idles the main looper
 * and then checks both the fragment in the main container and the selection state of every tab, so
 * a stale tab highlight fails too. The last test follows the profile config call that brings a new
 * SIP server, and the stop and start of SipService that it causes.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.brinerex.fragment.BonusFragment;
import com.brinerex.fragment.CallHistoryFragment;
import com.brinerex.fragment.ContactsFragment;
import com.brinerex.fragment.ConversationsFragment;
import com.brinerex.fragment.DialerFragment;
import com.brinerex.fragment.PurchaseFragment;
import com.brinerex.services.SipService;
import com.brinerex.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The bottom tabs and start extras, and the SIP server refresh. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        Phone.setUp();
        Phone.signIn("381641234567");
    }

    @Test
    public void tabsSwapTheirScreensAndExtrasOpenTheOneAsked() {
        // The controller is kept so that newIntent can later deliver extras to this same activity.
        ActivityController<MainActivity> controller = Phone.startMain(new Intent());
        MainActivity main = controller.get();
        assertShown(main, DialerFragment.class, R.id.main_tab_keypad);
        click(main, R.id.main_tab_calls);
        assertShown(main, CallHistoryFragment.class, R.id.main_tab_calls);
        click(main, R.id.main_tab_contacts);
        assertShown(main, ContactsFragment.class, R.id.main_tab_contacts);
        click(main, R.id.main_tab_sms);
        assertShown(main, ConversationsFragment.class, R.id.main_tab_sms);
        click(main, R.id.main_tab_keypad);
        assertShown(main, DialerFragment.class, R.id.main_tab_keypad);

        // A notification reaches the running screen.
        controller.newIntent(new Intent().putExtra("show_call_log", true));
        assertShown(main, CallHistoryFragment.class, R.id.main_tab_calls);
        click(main, R.id.main_tab_keypad);
        assertShown(main, DialerFragment.class, R.id.main_tab_keypad);
        // show_purchase sent to the running screen puts the purchase screen up once the looper
        // idles.
        controller.newIntent(new Intent().putExtra("show_purchase", true));
        Phone.idle();
        assertTrue(shown(main) instanceof PurchaseFragment);
    }

    @Test
    public void startExtrasTakeTextsFirstAndPurchaseOnTop() {
        // With both extras set, the texts tab wins over the call log.
        MainActivity both = Phone.startMain(new Intent().putExtra("show_call_log", true).putExtra("show_sms", true)).get();
        assertShown(both, ConversationsFragment.class, R.id.main_tab_sms);

        MainActivity bonus = Phone.startMain(new Intent().putExtra("show_bonus", true)).get();
        // View.NO_ID is passed so that the bonus screen must leave every tab unselected.
        assertShown(bonus, BonusFragment.class, View.NO_ID);

        // The purchase screen opens over the call log that was asked for alongside it, and back
        // returns to the call log with the tabs visible again.
        MainActivity buy = Phone.startMain(new Intent().putExtra("show_call_log", true).putExtra("show_purchase", true)).get();
        Phone.idle();
        assertTrue(shown(buy) instanceof PurchaseFragment);
        buy.onBackPressed();
        assertShown(buy, CallHistoryFragment.class, R.id.main_tab_calls);
        assertEquals(View.VISIBLE, buy.findViewById(R.id.main_tabs_navigation).getVisibility());
    }

    @Test
    public void newSipServerFromTheApiIsSavedAndTheSipServiceRestarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Phone.startMain(new Intent());
        assertTrue(Phone.waitFor(() -> Phone.finished.contains("/api/profile/config")));
        // The config answer carries a new SIP server, which App now reports.
        assertEquals("sip2.calling-service.example:443", App.getSipServer());
        // Changing the server first stops SipService before starting it again.
        assertEquals(SipService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // Other services may also be started, so only the last one started must be SipService.
        Intent started = null;
        for (Intent next; (next = app.getNextStartedService()) != null; ) {
            started = next;
        }
        assertEquals(SipService.class.getName(), started.getComponent().getClassName());

        // The same server again: nothing is restarted.
        Phone.finished.clear();
        // Starting again with the same server leaves SipService alone, so nothing new is stopped.
        Phone.startMain(new Intent());
        assertTrue(Phone.waitFor(() -> Phone.finished.contains("/api/profile/config")));
        assertNull(app.getNextStoppedService());
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    private static Object shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** The screen shows that fragment and only that tab is selected. */
    private static void assertShown(MainActivity main, Class<?> type, int tab) {
        // Idles first so that pending fragment changes are applied before the container is read.
        Phone.idle();
        assertEquals(type, shown(main).getClass());
        ViewGroup tabs = main.findViewById(R.id.main_tabs_container);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // A tab must be selected exactly when its id equals tab, and the message names the
            // index that fails.
            assertEquals("tab " + i, tabs.getChildAt(i).getId() == tab, tabs.getChildAt(i).isSelected());
        }
    }
}
