/*
 * Hosts the main screen after sign-in. It sends the user to intro or terms screens when those
 * steps are pending, then asks for runtime permissions before starting background services and
 * building the drawer and bottom tabs. One fragment container is shared: bottom tabs replace its
 * content without history, while drawer entries push one back-stack entry and hide the tab bar
 * until the back stack empties again. Plan details are read from a cached JSON preference at
 * startup and refreshed from the server on every resume. Server SIP settings and queued purchases
 * are also handled once startup completes.
 */
package com.brinerex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brinerex.fragment.AboutFragment;
import com.brinerex.fragment.BonusFragment;
import com.brinerex.fragment.CallHistoryFragment;
import com.brinerex.fragment.ContactsFragment;
import com.brinerex.fragment.ConversationsFragment;
import com.brinerex.fragment.DialerFragment;
import com.brinerex.fragment.PurchaseFragment;
import com.brinerex.fragment.SettingsFragment;
import com.brinerex.fragment.WebViewFragment;
import com.brinerex.contacts.FormatHelper;
import com.brinerex.core.CoreManager;
import com.brinerex.util.DateUtils;
import com.brinerex.util.PreferenceStore;
import com.brinerex.util.ProfileReporter;
import com.brinerex.push.RegistrationService;
import com.brinerex.services.MessagesService;
import com.brinerex.services.PhoneNumberCheckService;
import com.brinerex.services.SipService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Core;

/**
 * Registers itself as a back-stack listener so the tab bar comes back and drawer selection clears
 * once every pushed drawer screen has been popped.
 */
public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Assigned in onCreate only after the login and terms checks pass; onResume's delayed restart
     * and onBackPressed rely on it.
     */
    private DrawerLayout drawerLayout;
    /**
     * Its children are the bottom tabs in a fixed order; setupTabs and onNewIntent select them by
     * index (1 for calls, 2 for keypad, 3 for messages).
     */
    private ViewGroup tabsContainer;
    /**
     * The bottom tab bar, slid down and set GONE while a drawer screen is shown, then made visible
     * again in onBackStackChanged.
     */
    private View tabsNavigation;
    /**
     * Kept in a field so intents and openBuyPlan can trigger the same drawer navigation as a tap;
     * it stays null until setupNavigation runs.
     */
    private View.OnClickListener navigationClickListener;
    /**
     * Index 0 is the buy entry; the show_purchase handling clicks it by that index.
     */
    private View[] navigationItems;
    /**
     * Last plan JSON, from the cached preference or the latest server reply; null until either
     * exists, which hides the plan header.
     */
    private JSONObject planStatus;
    /**
     * Lets the first onResume skip the service restart, because onCreate has just started the
     * services.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place before any view of this activity is
        // inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Registered before the gate checks, so it is recorded even when this activity finishes
        // straight away.
        App.setCurrentActivity(this);

        // Each gate starts the needed screen and finishes here, so Back cannot return to a main
        // screen that was never set up.
        if (!App.isLoggedIn()) {
            startActivity(new Intent(this, IntroActivity.class));
            finish();
            return;
        }

        if (!App.isTermsPrivacyAccepted()) {
            startActivity(new Intent(this, TermsAndPrivacyActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // Tags crash reports with the signed-in number.
        com.crashlytics.android.Crashlytics.setUserIdentifier(App.getMsisdn());

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer);

        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        // When permissions are missing, hasPermissions has already requested them and startup
        // waits for onRequestPermissionsResult, so the drawer and tabs stay unbound until then.
        if (hasPermissions()) {
            startServices();
        }
    }

    /**
     * Runs once all permissions are granted: it starts background work, binds the drawer and tabs,
     * and chooses the first screen from intent extras. It is called from onCreate or from
     * onRequestPermissionsResult.
     */
    private void startServices() {

        ProfileReporter.sendProfileInfo(this);

        if (!SipService.isRunning()) {
            startService(new Intent(this, SipService.class));
        }


        // Token registration needs both available Play services and no recorded sent token;
        // checkPlayServices may show a resolution dialog as a side effect.
        if (checkPlayServices() && !App.isTokenSent()) {
            startService(new Intent(this, RegistrationService.class));
        }

        // Runs the initial message sync on each start until the sms_initial_load preference is
        // true.
        if (!App.getPreferences().getBoolean("sms_initial_load", false)) {
            MessagesService.startMessageSync(this, true);
        }

        // The callable-contacts check runs only when the cached result has expired and contacts
        // can be read.
        if (App.isCallableContactsExpired() && ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, PhoneNumberCheckService.class));
        }

        setupNavigation();
        setupTabs();

        // Extras are checked in a fixed order, so show_sms wins over show_call_log and show_bonus;
        // with none set the dialer is shown. setupTabs selects the matching tab with the same
        // order.
        if (getIntent().getBooleanExtra("show_sms", false)) {
            showFragment(new ConversationsFragment());
        } else if (getIntent().getBooleanExtra("show_call_log", false)) {
            showFragment(new CallHistoryFragment());
        } else if (getIntent().getBooleanExtra("show_bonus", false)) {
            showFragment(new BonusFragment());
        } else {
            showFragment(new DialerFragment());
        }

        if (getIntent().getBooleanExtra("show_purchase", false)) {
            // Opens the buy screen on top of the first screen just chosen, so Back returns to that
            // screen.
            navigationClickListener.onClick(navigationItems[0]);
        }

        // Check the host and port are up to date.
        fetchSipConfig();

        // Must run after the views are set up only for logging order; it depends on stored
        // preferences and the request queue alone.
        resendPurchases();
    }

    /**
     * Sets up the navigation drawer menu and displays the user's cached
     * plan and number.
     */
    private void setupNavigation() {

        // Shows the last known plan at once, before fetchPlanStatus gets a fresh reply;
        // unparseable JSON leaves planStatus null, which hides the plan header.
        String json = App.getPreferences().getString("plan_status_json", null);
        if (json != null) {
            try {
                planStatus = new JSONObject(json);
            } catch (JSONException ignored) {
            }
        }

        updatePlanViews();

        findViewById(R.id.navigation_invite_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is shared when no number is stored. substring(1) drops the first
                // character of the stored number, so an empty stored string would throw.
                String nomadNumber = App.getPreferences().getString("nomad_number", null);
                if (nomadNumber != null) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, getString(R.string.friend_invite_share_text, nomadNumber.substring(1)));
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.friend_invite_share_subject));
                    i.setType("text/plain");
                    startActivity(Intent.createChooser(i, getString(R.string.friend_invite_share_subject)));
                }
            }
        });

        findViewById(R.id.navigation_share_number).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String nomadNumber = App.getPreferences().getString("nomad_number", null);
                if (nomadNumber != null) {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, getString(R.string.navigation_share_text, nomadNumber.substring(1)));
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.navigation_button_share));
                    i.setType("text/plain");
                    startActivity(Intent.createChooser(i, getString(R.string.navigation_button_share)));
                }
            }
        });

        final ImageView planToggle = (ImageView) findViewById(R.id.navigation_plan_toggle);
        final View planExpandPanel = findViewById(R.id.navigation_plan_expand_panel);
        planToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A panel that is currently GONE becomes visible, and the arrow flips to match the
                // new state.
                boolean visible = planExpandPanel.getVisibility() == View.GONE;
                planExpandPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
                planToggle.setImageResource(
                        visible ? R.drawable.ic_navigation_arrow_up :
                                R.drawable.ic_navigation_arrow_down);
            }
        });

        navigationItems = new View[]{
                findViewById(R.id.navigation_buy),
                findViewById(R.id.navigation_settings),
                findViewById(R.id.navigation_help),
                findViewById(R.id.navigation_about)
        };

        navigationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The drawer closes on every tap, including a tap on the screen already shown,
                // which then does nothing more.
                drawerLayout.closeDrawer(Gravity.START);

                if (view.isSelected())
                    return;

                // The listener is detached around the pop so that emptying the back stack does not
                // trigger onBackStackChanged, which would show the tabs and clear the selection
                // midway through switching between drawer screens.
                getSupportFragmentManager().removeOnBackStackChangedListener(MainActivity.this);

                // Pops the earlier drawer screen before pushing the new one, so moving between
                // drawer entries keeps one entry on the back stack rather than stacking them.
                getSupportFragmentManager().popBackStackImmediate();

                getSupportFragmentManager().addOnBackStackChangedListener(MainActivity.this);

                // The bar slides down by its own height and only then becomes GONE;
                // onBackStackChanged reverses this.
                ViewCompat.animate(tabsNavigation).translationY(tabsNavigation.getHeight()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        tabsNavigation.setVisibility(View.GONE);
                    }
                }).start();

                for (View v : navigationItems) {
                    v.setSelected(v.equals(view));
                }

                Fragment fragment = null;
                switch (view.getId()) {
                    case R.id.navigation_buy:
                        fragment = new PurchaseFragment();
                        break;
                    case R.id.navigation_help:
                        // The help page address is built by FormatHelper.format filling the %s
                        // placeholder.
                        fragment = WebViewFragment.newInstance(
                                getString(R.string.navigation_help),
                                FormatHelper.format("https://support.callapp.example/%s/app-pages/help")
                        );
                        break;
                    case R.id.navigation_about:
                        fragment = new AboutFragment();
                        break;
                    case R.id.navigation_settings:
                        fragment = new SettingsFragment();
                        break;
                }

                if (fragment != null) {
                    pushFragment(fragment);
                }
            }
        };

        for (View v : navigationItems) {
            v.setOnClickListener(navigationClickListener);
        }

        // Added here rather than in onCreate, so back-stack changes are watched only after the tab
        // bar and drawer items exist.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes restart SipService if it has stopped and refresh the SIP registrations of
        // any existing core.
        if (firstResume)
            firstResume = false;
        else {
            if (!SipService.isRunning()) {
                // Posted with a 200 ms delay, and start failures are swallowed, so a failed
                // restart does not stop the resume.
                drawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            startService(new Intent(Intent.ACTION_MAIN).setClass(MainActivity.this, SipService.class));
                        } catch (Exception ignored) {
                        }
                    }
                }, 200);
            }

            final Core core = CoreManager.getCoreOrNull();
            if (core != null) {
                core.refreshRegisters();
            }
        }

        // Runs on every resume, including the first, so the drawer shows the latest plan whenever
        // the screen comes back.
        fetchPlanStatus();
    }

    /**
     * Requests plan status with the auth headers from App.getAuthHeaders. A non-null reply is
     * cached as plan_status_json, becomes planStatus and redraws the drawer. Errors are ignored,
     * so the cached plan stays on screen.
     */
    public void fetchPlanStatus() {

        JsonObjectRequest request = new JsonObjectRequest("https://mob-api.callapp.example/api/plan/status", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {

                if (data != null) {
                    // The cached copy is what setupNavigation reads on the next launch.
                    App.getPreferences().edit().putString("plan_status_json", data.toString()).apply();

                    // An existing stored number is never overwritten by this fallback, and a reply
                    // without a number stores none.
                    if (!App.getPreferences().contains("nomad_number") && data.has("MSISDN")) {
                        // Get the number as a fall back so we can share it.
                        App.getPreferences().edit().putString("nomad_number", data.optString("MSISDN")).apply();
                    }

                    planStatus = data;
                    updatePlanViews();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return App.getAuthHeaders();
            }
        };

        App.getInstance().addToRequestQueue(request, "MainActivity");
    }

    /**
     * Fills the drawer header from planStatus: the number, total minutes, message allowance and
     * expiry, and one row per balance in the expandable panel. A null planStatus hides the header
     * and the toggle instead.
     */
    private void updatePlanViews() {

        if (planStatus == null) {
            findViewById(R.id.navigation_header_container).setVisibility(View.GONE);
            findViewById(R.id.navigation_plan_toggle).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.navigation_header_container).setVisibility(View.VISIBLE);
        findViewById(R.id.navigation_plan_toggle).setVisibility(View.VISIBLE);

        // The first four characters are replaced by "0"; for example "35312345678" becomes
        // "02345678". Values shorter than four characters would throw here.
        String number = planStatus.optString("MSISDN", null);
        if (number != null) {
            ((TextView) findViewById(R.id.navigation_number_text)).setText(
                    "0" + number.substring(4));
        }

        final ForegroundColorSpan minutesSpan = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent));

        ((TextView) findViewById(R.id.navigation_plan_total_minutes)).setText(
                applySpan(minutesSpan, planStatus.optString("VoiceMinutes")));

        // A missing SMS key counts as 0. -1 shows the unlimited text, 0 shows the not-available
        // text, and any other value is shown as the number.
        int sms = planStatus.optInt("SMS", 0);
        String smsText;

        if (sms == -1)
            smsText = getString(R.string.navigation_plan_sms_unlimited);
        else if (sms == 0)
            smsText = getString(R.string.navigation_plan_sms_not_available);
        else
            smsText = String.valueOf(sms);

        ((TextView) findViewById(R.id.navigation_plan_total_sms)).setText(smsText);

        // When the date cannot be reformatted, the previous text in that view is left as is.
        String dateFormatted = DateUtils.reformatDefaultDate(planStatus.optString("Expires", null));
        if (dateFormatted != null) {
            ((TextView) findViewById(R.id.navigation_plan_total_date)).setText(
                    getString(R.string.navigation_plan_valid_until, dateFormatted));

        }

        JSONArray balances = planStatus.optJSONArray("Balances");
        if (balances != null) {

            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup container = (ViewGroup) findViewById(R.id.navigation_plan_expand_panel);

            // Old rows are cleared so a refresh replaces the balance list instead of adding to it;
            // non-object entries in the array are skipped.
            container.removeAllViews();

            for (int i = 0; i < balances.length(); i++) {
                JSONObject obj = balances.optJSONObject(i);
                if (obj != null) {

                    View v = inflater.inflate(R.layout.navigation_plan, container, false);

                    ((TextView) v.findViewById(R.id.navigation_plan_minutes)).setText(
                            applySpan(minutesSpan, obj.optString("V")));

                    ((TextView) v.findViewById(R.id.navigation_plan_name)).setText(
                            obj.optString("N"));

                    dateFormatted = DateUtils.reformatDefaultDate(obj.optString("E", null));
                    if (dateFormatted != null) {
                        ((TextView) v.findViewById(R.id.navigation_plan_date)).setText(
                                getString(R.string.navigation_plan_valid_until, dateFormatted));
                    }

                    container.addView(v);
                }
            }
        }
    }

    /**
     * Asks the server for SIP settings and uses only the first host and the first port. When
     * "host:port" differs from App.getSipServer(), it clears the core's auth and proxy settings,
     * saves the new server and transport, and restarts SipService. A missing host or port, or an
     * unchanged value, leaves everything as is.
     */
    public void fetchSipConfig() {
        JsonObjectRequest request = new JsonObjectRequest("https://mob-api.callapp.example/api/profile/config", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {

                if (data != null) {
                    JSONObject sip = data.optJSONObject("sip");

                    if (sip != null) {
                        JSONArray hosts = sip.optJSONArray("hosts");
                        String firstHost = null;
                        if (hosts != null) {
                            firstHost = hosts.optString(0, null);
                        }

                        JSONArray ports = sip.optJSONArray("ports");
                        String firstPort = null;
                        if (ports != null) {
                            firstPort = ports.optString(0, null);
                        }

                        // The transport may be null and is saved as it is.
                        String transport = sip.optString("transport", null);

                        Log.d("MainActivity", "Got host list: " + hosts
                                + " port list: " + ports + " and transport: " + transport);

                        if (firstHost != null && firstPort != null) {
                            String hostPort = firstHost + ":" + firstPort;
                            String currentHostPort = App.getSipServer();

                            if (!hostPort.equals(currentHostPort)) {

                                // The core is cleared only when it already exists, so this reply
                                // never creates one.
                                if (CoreManager.isInstantiated()) {
                                    CoreManager.getCore().clearAllAuthInfo();
                                    CoreManager.getCore().clearProxyConfig();
                                }

                                Log.i("MainActivity", "Using new host/port: " + hostPort);

                                App.saveSipServer(hostPort, transport);

                                Intent i = new Intent(MainActivity.this, SipService.class);
                                // Stopping and then starting makes the service pick up the saved
                                // server even when it is already running.
                                stopService(i);
                                startService(i);

                                // A visible dialer is replaced with a new instance. showFragment
                                // commits allowing state loss because this reply can arrive after
                                // the activity state has been saved.
                                if (MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof DialerFragment) {
                                    showFragment(new DialerFragment());
                                }
                            }
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return App.getAuthHeaders();
            }
        };

        App.getInstance().addToRequestQueue(request, "MainActivity");
    }

    /**
     * Colours part of an 8-character value with the given span. Empty input returns null, and
     * other lengths come back uncoloured. Traces: "01:20:00" does not start with "00", so all 8
     * characters are coloured. "00:12:30" has "12" at positions 3 to 4, so positions 3 to 7
     * ("12:30") are coloured. "00:00:45" colours only "45". "00:00:00" colours nothing.
     */
    private Spannable applySpan(Object span, String value) {
        if (TextUtils.isEmpty(value))
            return null;

        Spannable txt = new SpannableString(value);

        if (value.length() != 8) {
            return txt;
        }

        if (!value.startsWith("00")) {
            txt.setSpan(span, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // substring(3, 5) reads the two characters after the first three; position 2 and
            // position 5 are never examined.
            if (value.substring(3, 5).equals("00")) {

                if (!value.endsWith("00")) {
                    txt.setSpan(span, 6, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            } else {
                txt.setSpan(span, 3, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return txt;
    }

    /**
     * Sets up the bottom tabs.
     */
    private void setupTabs() {

        final View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the selected tab does nothing, so the current fragment is not recreated.
                if (view.isSelected())
                    return;

                for (int i = 0; i < tabsContainer.getChildCount(); i++) {
                    View v = tabsContainer.getChildAt(i);
                    v.setSelected(v.equals(view));
                }

                Fragment fragment = null;
                switch (view.getId()) {
                    case R.id.main_tab_calls:
                        fragment = new CallHistoryFragment();
                        break;
                    case R.id.main_tab_contacts:
                        fragment = new ContactsFragment();
                        break;
                    case R.id.main_tab_keypad:
                        fragment = new DialerFragment();
                        break;
                    case R.id.main_tab_sms:
                        fragment = new ConversationsFragment();
                        break;
                    default:
                        break;
                }

                if (fragment != null) {
                    // Tab switches replace the container without adding back-stack history, so
                    // Back from a tab leaves the activity unless a drawer screen is open.
                    replaceTabFragment(fragment);
                }
            }
        };

        tabsNavigation = findViewById(R.id.main_tabs_navigation);
        tabsContainer = (ViewGroup) findViewById(R.id.main_tabs_container);

        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setOnClickListener(tabClickListener);
        }

        // Mirrors the first screen chosen in startServices. With show_bonus no tab is selected,
        // because the bonus screen belongs to no tab.
        if (getIntent().getBooleanExtra("show_sms", false)) {
            tabsContainer.getChildAt(3).setSelected(true);
        } else if (getIntent().getBooleanExtra("show_call_log", false)) {
            tabsContainer.getChildAt(1).setSelected(true);
        } else if (!getIntent().getBooleanExtra("show_bonus", false)) {
            tabsContainer.getChildAt(2).setSelected(true);
        }
    }

    @Override
    public void onBackStackChanged() {
        // Only an empty back stack counts, meaning every drawer screen is gone and a tab fragment
        // is showing again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            tabsNavigation.setVisibility(View.VISIBLE);
            ViewCompat.animate(tabsNavigation).translationY(0.0F).start();

            for (View v : navigationItems) {
                v.setSelected(false);
            }
        }
    }

    /**
     * Allows state loss so it can run from network callbacks after onSaveInstanceState; it adds no
     * back-stack entry.
     */
    public void showFragment(Fragment fragment) {
        final FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * Uses a plain commit, which throws if called after the activity state has been saved; it is
     * meant for direct user taps and onNewIntent.
     */
    public void replaceTabFragment(Fragment fragment) {
        final FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .commit();
    }

    /**
     * The back-stack entry lets Back return to the tab screen, and onBackStackChanged then shows
     * the tabs again.
     */
    public void pushFragment(Fragment fragment) {
        final FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.main_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Goes through the same click handler as a drawer tap, so the buy screen is pushed and the tab
     * bar is hidden.
     */
    public void openBuyPlan() {
        findViewById(R.id.navigation_buy).performClick();
    }

    /**
     * Returns the live field, which is null when there is neither a cached nor a fetched plan.
     */
    public JSONObject getPlanStatus() {
        return planStatus;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every returned result must be granted, and a cancelled request returns none; the request
        // code is not checked.
        boolean granted = grantResults.length > 0;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        if (granted) {
            // Started here without the App.isCallableContactsExpired() check that startServices
            // applies.
            startService(new Intent(this, PhoneNumberCheckService.class));
            // Runs the same startup that onCreate runs when permissions are already granted,
            // including binding the drawer and tabs.
            startServices();
        }
    }

    private boolean hasPermissions() {
        // Every one of the nine permissions must be granted. If any is missing, all nine are
        // requested together with request code 1 and false is returned.
        boolean hasPermissions = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;

        if (!hasPermissions) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.WRITE_CONTACTS,
                            android.Manifest.permission.READ_CONTACTS,
                            android.Manifest.permission.GET_ACCOUNTS,
                            android.Manifest.permission.CALL_PHONE,
                            android.Manifest.permission.READ_PHONE_STATE,
                            android.Manifest.permission.CAMERA,
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without data are dropped before reaching any fragment.
        if (data == null)
            return;

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        // Only PurchaseFragment instances get the result; the instanceof test also skips null
        // entries in the list.
        for (Fragment fragment : fragments) {
            if (fragment instanceof PurchaseFragment) {
                final PurchaseFragment purchase = (PurchaseFragment) fragment;
                purchase.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();

        if (bundle != null) {

            // The order matches startServices except that show_purchase is handled here too. Each
            // branch sets the selection by the same tab index that setupTabs uses.
            if (bundle.getBoolean("show_call_log", false)) {
                replaceTabFragment(new CallHistoryFragment());
                for (int i = 0; i < tabsContainer.getChildCount(); i++) {
                    tabsContainer.getChildAt(i).setSelected(i == 1);
                }
            } else if (bundle.getBoolean("show_sms", false)) {
                replaceTabFragment(new ConversationsFragment());
                for (int i = 0; i < tabsContainer.getChildCount(); i++) {
                    tabsContainer.getChildAt(i).setSelected(i == 3);
                }
            } else if (bundle.getBoolean("show_purchase", false)) {
                // The null checks cover an intent that arrives before startServices has bound the
                // drawer.
                if (navigationClickListener != null && navigationItems != null) {
                    navigationClickListener.onClick(navigationItems[0]);
                }
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. A user-fixable problem shows the
     * library's error dialog with request code 8000; anything else is only logged.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 8000)
                        .show();
            } else {
                Log.i("MainActivity", "GCM for this device is not supported.");
            }

            return false;
        }

        return true;
    }

    /**
     * Sends again every purchase stored under uncompleted_purchases, each as its own POST with the
     * auth headers.
     */
    private void resendPurchases() {
        final JSONArray purchases = PreferenceStore.loadJsonArray("uncompleted_purchases");

        if (purchases != null && purchases.length() > 0) {

            // The stored list is cleared before sending, so only requests that fail are written
            // back and a later call does not send the same purchases again.
            PreferenceStore.saveJsonArray("uncompleted_purchases", null);

            Log.i("MainActivity", "Resending purchases");

            for (int i = 0; i < purchases.length(); i++) {
                final JSONObject purchase = purchases.optJSONObject(i);
                if (purchase != null) {
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://mob-api.callapp.example/api/plan/new",
                            purchase, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject data) {
                            // A successful response means this purchase is completed.
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if (error.networkResponse != null && error.networkResponse.statusCode != 500) {
                                // Only retry when there was no response or a server error.
                                return;
                            }

                            // All callbacks from this call share the loaded array as their lock,
                            // so their appends to the stored list run one at a time.
                            synchronized (purchases) {
                                PreferenceStore.appendToJsonArray("uncompleted_purchases", purchase);
                            }
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() {
                            return App.getAuthHeaders();
                        }
                    };

                    App.getInstance().addToRequestQueue(request);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise it pops a drawer screen or leaves the
        // activity.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Stops the SIP service when this activity is destroyed; a failure to stop is ignored
            // so the rest of the teardown still runs.
            stopService(new Intent(this, SipService.class));
        } catch (Exception ignored) {
        }
        // Detaches the back-stack listener registered in setupNavigation.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }
}
