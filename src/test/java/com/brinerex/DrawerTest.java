/*
 * Checks the navigation drawer and the screens it opens while the main activity runs against a
 * stubbed API. It covers the plan figures the drawer shows and caches, purchases through the test
 * store and their retry after server errors, the friend bonus, and the about and help web pages.
 * Phone.finished records finished API paths, and tests clear and poll it to know when a request
 * has come back. giveFriendBonus posts a bonus request with the user's auth headers before the
 * screen starts, so the plan status then holds a bonus balance. The click and buy helpers idle the
 * main looper so the UI reflects each tap before anything is asserted.
 */
package com.brinerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import billing.AppStore;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.fragment.PurchaseFragment;
import com.brinerex.stubs.Phone;
import com.brinerex.util.DateUtils;
import com.brinerex.util.PreferenceStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The drawer's plan status and items, buying a plan, the bonus, about and web pages. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * ME is the signed-in user; FRIEND is only signed up, and its number serves as the bonus code.
     */
    private static final String ME = "381641234567";
    private static final String FRIEND = "381697654321";
    private static final String PLAN_NEW = "/api/plan/new";

    @Before
    public void setUp() {
        Phone.setUp();
        Phone.signIn(ME);
        Phone.api.signUp(FRIEND);
    }

    @Test
    public void drawerShowsThePlanFromTheApiAndKeepsItForTheNextStart() throws Exception {
        // With the bonus in place, the plan shows five minutes and five texts instead of zeros.
        giveFriendBonus();
        MainActivity main = Phone.startMain(new Intent()).get();
        // The drawer shows ME with its leading 381 replaced by 0, and waiting for that text means
        // the status has arrived.
        assertTrue(Phone.waitFor(() -> "0641234567".equals(text(main, R.id.navigation_number_text))));
        // The raw status was cached under plan_status_json, and its Expires field is reformatted
        // for the validity line.
        JSONObject status = new JSONObject(App.getPreferences().getString("plan_status_json", null));
        assertEquals("00:05:00", text(main, R.id.navigation_plan_total_minutes));
        assertEquals("5", text(main, R.id.navigation_plan_total_sms));
        assertEquals(main.getString(R.string.navigation_plan_valid_until, DateUtils.reformatDefaultDate(status.getString("Expires"))),
                text(main, R.id.navigation_plan_total_date));

        ViewGroup panel = main.findViewById(R.id.navigation_plan_expand_panel);
        // The toggle opens and closes the panel that lists each balance, with the bonus as its
        // first row.
        click(main, R.id.navigation_plan_toggle);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("bonus", ((TextView) panel.getChildAt(0).findViewById(R.id.navigation_plan_name)).getText().toString());
        click(main, R.id.navigation_plan_toggle);
        assertEquals(View.GONE, panel.getVisibility());

        click(main, R.id.navigation_share_number);
        // Sharing the number and inviting friends both open a chooser whose wrapped intent carries
        // text built from the full number.
        assertEquals(main.getString(R.string.navigation_share_text, ME), sharedText(main));
        click(main, R.id.navigation_invite_friends);
        assertEquals(main.getString(R.string.friend_invite_share_text, ME), sharedText(main));

        // A new sign-in elsewhere makes the app's key stale: the next start has only its cache.
        Phone.api.signUp(ME);
        // Only the status request of this start should count, so the older entries are cleared
        // first.
        Phone.finished.clear();
        MainActivity next = Phone.startMain(new Intent()).get();
        // Waits for the rejected status call to end; the drawer must still show the cached number
        // and minutes.
        assertTrue(Phone.waitFor(() -> Phone.finished.contains("/api/plan/status")));
        assertEquals("0641234567", text(next, R.id.navigation_number_text));
        assertEquals("00:05:00", text(next, R.id.navigation_plan_total_minutes));
    }

    @Test
    public void cachedPlanShowsUnlimitedTextsAndColoursOnlyTheSetPartOfTheMinutes() {
        Phone.api.signUp(ME);
        // A cached status with SMS -1 and no balances; after the sign-up above, only this cache
        // feeds the drawer.
        App.getPreferences().edit().putString("plan_status_json",
                "{MSISDN:'+381641234567',VoiceMinutes:'00:00:30',SMS:-1,Balances:[]}").commit();
        MainActivity main = Phone.startMain(new Intent()).get();
        assertEquals(main.getString(R.string.navigation_plan_sms_unlimited), text(main, R.id.navigation_plan_total_sms));
        Spanned minutes = (Spanned) ((TextView) main.findViewById(R.id.navigation_plan_total_minutes)).getText();
        // "00:00:30" is eight characters long; exactly one span exists and it starts at 6, so only
        // the seconds "30" are coloured.
        Object[] spans = minutes.getSpans(0, 8, Object.class);
        assertEquals(1, spans.length);
        assertEquals(6, minutes.getSpanStart(spans[0]));
    }

    @Test
    public void paidPlanRaisesThePlanInTheDrawerAndAnUnpaidOnePostsNothing() {
        MainActivity main = Phone.startMain(new Intent()).get();
        assertTrue(Phone.waitFor(() -> "00:00:00".equals(text(main, R.id.navigation_plan_total_minutes))));
        ListView plans = openBuyScreen(main);
        // Without a paid store result the tap posts nothing and shows no toast.
        buy(plans, 0);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Marks the next store purchase as paid; it raises the minutes from 00:00:00 to 01:40:00
        // and posts plan/new exactly once.
        AppStore.setPaidForTest(true);
        buy(plans, 0);
        assertTrue(Phone.waitFor(() -> "01:40:00".equals(text(main, R.id.navigation_plan_total_minutes))));
        assertEquals(main.getString(R.string.purchase_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Collections.frequency(Phone.finished, PLAN_NEW));
    }

    @Test
    public void purchaseTheApiFailedOnIsKeptAndSentAgainAtTheNextStart() throws Exception {
        ListView plans = openBuyScreen(Phone.startMain(new Intent()).get());
        // Nothing else is on its way to the API, so the failures below hit the purchases.
        assertTrue(Phone.waitFor(() -> Phone.finished.containsAll(Arrays.asList("/api/plan/status", "/api/profile/config", "/api/profile/info"))));
        // A 400 reply shows the server error toast and drops the purchase instead of keeping it
        // for a retry.
        Phone.api.failNext(400);
        AppStore.setPaidForTest(true);
        buy(plans, 0);
        assertTrue(Phone.waitFor(() -> Phone.finished.contains(PLAN_NEW)));
        assertEquals("Greška na serveru", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceStore.loadJsonArray("uncompleted_purchases"));

        // A 500 reply instead keeps the purchase, here plan_medium from the second row, in
        // uncompleted_purchases.
        Phone.api.failNext(500);
        AppStore.setPaidForTest(true);
        buy(plans, 1);
        assertTrue(Phone.waitFor(() -> Collections.frequency(Phone.finished, PLAN_NEW) == 2));
        JSONArray kept = PreferenceStore.loadJsonArray("uncompleted_purchases");
        assertEquals(1, kept.length());
        assertEquals("plan_medium", kept.getJSONObject(0).getString("productId"));

        Phone.finished.clear();
        ActivityController<MainActivity> next = Phone.startMain(new Intent());
        // The next start resends the kept purchase, and the stored list is gone once that
        // succeeds.
        assertTrue(Phone.waitFor(() -> Phone.finished.contains(PLAN_NEW)));
        assertNull(PreferenceStore.loadJsonArray("uncompleted_purchases"));
        // After a pause and resume the drawer shows 05:00:00, the minutes added by the resent
        // plan.
        next.pause().resume();
        assertTrue(Phone.waitFor(() -> "05:00:00".equals(text(next.get(), R.id.navigation_plan_total_minutes))));
    }

    @Test
    public void bonusAboutAndHelpPagesShowTheirContent() throws Exception {
        giveFriendBonus();
        // The show_bonus extra opens the bonus screen, which shows five minutes, five texts and
        // the user's number with a plus sign.
        MainActivity main = Phone.startMain(new Intent().putExtra("show_bonus", true)).get();
        assertTrue(Phone.waitFor(() -> main.findViewById(R.id.bonus_content).getVisibility() == View.VISIBLE));
        assertEquals("5", text(main, R.id.bonus_minutes));
        assertEquals("5", text(main, R.id.bonus_sms));
        assertEquals("+" + ME, text(main, R.id.bonus_number));
        // The plan button on the bonus screen leads to the purchase screen.
        click(main, R.id.bonus_plan_button);
        assertTrue(shown(main) instanceof PurchaseFragment);

        click(main, R.id.navigation_about);
        // The about screen formats the app version into its text; terms and help each set the
        // screen title and load their page in the web view.
        assertEquals(main.getString(R.string.about_version, "1.0"), text(main, R.id.about_version));
        click(main, R.id.about_terms);
        assertPage(main, main.getString(R.string.about_terms), "https://support.sampleapp.example/sr/app-pages/terms");

        click(main, R.id.navigation_help);
        assertPage(main, main.getString(R.string.navigation_help), "https://support.callapp.example/sr/app-pages/help");
    }

    private static ListView openBuyScreen(MainActivity main) {
        click(main, R.id.navigation_buy);
        assertEquals(main.getString(R.string.navigation_buy), main.getTitle().toString());
        return main.findViewById(R.id.purchase_plans);
    }

    /** Taps the plan's row; the store's answer comes back on the main looper. */
    private static void buy(ListView plans, int position) {
        // performItemClick needs the row's view, and the position also serves as the row id here.
        plans.performItemClick(plans.getChildAt(position), position, position);
        Phone.idle();
    }

    /** The friend's number gives the user a bonus balance, as the friend invite at sign-up does. */
    private static void giveFriendBonus() throws Exception {
        // A one-element array lets the response lambda set the flag that the test then polls.
        boolean[] done = {false};
        App.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST,
                "https://mob-api.service.example/api/profile/bonus", new JSONObject().put("code", FRIEND),
                response -> done[0] = true, error -> fail(String.valueOf(error))) {
            // The bonus endpoint needs the same auth headers that the app itself sends.
            @Override
            public Map<String, String> getHeaders() {
                return App.getAuthHeaders();
            }
        });
        // Blocks until the API answers, while an error response fails the test at once through
        // fail.
        assertTrue(Phone.waitFor(() -> done[0]));
    }

    private static void assertPage(MainActivity main, String title, String url) {
        assertEquals(title, main.getTitle().toString());
        assertEquals(url, shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    private static String sharedText(MainActivity main) {
        // Share actions start a chooser, so the text is read from the intent wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling the main looper lets the work posted by the click finish before assertions read
        // the UI.
        Phone.idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
