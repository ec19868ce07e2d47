/*
 * Holds process-wide state for the app. onCreate stores the single instance, starts crash
 * reporting and app event logging, applies the saved locale, builds a shared retry policy and
 * reports the splash screen view. Static helpers read and write the default shared preferences,
 * which hold the login data, locale, SIP server and transport, terms acceptance and the callable
 * contacts cache; most of them reach the preferences through getInstance, so they need onCreate to
 * have run first. Network requests share one lazily built Volley queue with a common tag and retry
 * policy. Analytics share one lazily built tracker that carries a hashed user id once a number is
 * stored.
 */
package com.brinerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.fabric.sdk.android.Fabric;

import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.brinerex.util.HashUtils;
import com.brinerex.util.PreferenceStore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.linphone.core.TransportType;

public class App extends Application {
    /**
     * Set in onCreate; every static helper that goes through getInstance depends on it.
     */
    private static App instance;
    private static Activity currentActivity;
    /**
     * Created on the first getRequestQueue call, not in onCreate.
     */
    private RequestQueue requestQueue;
    /**
     * Built once in onCreate and set on every request passed to either addToRequestQueue overload.
     */
    private RetryPolicy retryPolicy;
    /**
     * Built on first use in getTracker, under the object's lock.
     */
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before applyLocale and trackScreen, because both reach the preferences or the
        // tracker through getInstance.
        instance = this;
        Fabric.with(this, new Crashlytics());
        com.facebook.appevents.AppEventsLogger.activateApp(this);
        applyLocale(this, getLocale());
        // 10000 ms first timeout and one retry; with multiplier 1 Volley grows the timeout by
        // itself, so the retry waits 10000 + 10000 × 1 = 20000 ms.
        this.retryPolicy = new DefaultRetryPolicy(10000, 1, 1);
        // This is the first tracker use, so it builds the tracker.
        trackScreen("01_SPLASH_SCREEN");
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Built from the application context, so the queue outlives any single Activity; later calls
     * return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return this.requestQueue;
    }

    /**
     * The tag lets cancelAll drop the request later; a null or empty tag gives it the same default
     * tag as the one-argument overload.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag falls back to the default when none is given
        request.setTag(TextUtils.isEmpty(tag) ? "BRINEREX" : tag);
        request.setRetryPolicy(this.retryPolicy);
        VolleyLog.d("Adding request to queue: %s", request.getUrl());
        getRequestQueue().add(request);
    }

    /**
     * Same as the tagged overload with the default tag, without the debug log line.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        request.setTag("BRINEREX");
        request.setRetryPolicy(this.retryPolicy);
        getRequestQueue().add(request);
    }

    /**
     * Does nothing if no request was ever queued, so it never creates a queue just to cancel.
     */
    public void cancelAll(Object tag) {
        if (this.requestQueue != null) {
            this.requestQueue.cancelAll(tag);
        }
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getInstance());
    }

    /**
     * Only the presence of the key counts, not its value; resetAppPreferences removes it.
     */
    public static boolean isLoggedIn() {
        return getPreferences().contains("msisdn");
    }

    @SuppressLint({"ApplySharedPref"})
    public static void saveCredentials(String msisdn, String apiKey, String password) {
        getPreferences().edit().putString("msisdn", msisdn).putString("api_key", apiKey).putString("password", password).commit();
        getInstance().getTracker().set("&uid", HashUtils.hash(msisdn));
    }

    @SuppressLint({"ApplySharedPref"})
    public static void resetAppPreferences() {
        getPreferences().edit().clear().putBoolean("intro_shown", true).commit();
    }

    public static String getMsisdn() {
        return getPreferences().getString("msisdn", null);
    }

    public static String getApiKey() {
        return getPreferences().getString("api_key", null);
    }

    public static String getPassword() {
        return getPreferences().getString("password", null);
    }

    public static boolean isTokenSent() {
        return getPreferences().getBoolean("token_sent", false);
    }

    /**
     * Falls back to "sr" when no locale has been saved.
     */
    public static String getLocale() {
        return getPreferences().getString("locale", "sr");
    }

    /**
     * getSipServer and getSipTransport read these two keys back, each with its own default.
     */
    public static void saveSipServer(String server, String transport) {
        getPreferences().edit().putString("sip_server", server).putString("sip_transport", transport).commit();
    }

    public static String getSipServer() {
        return getPreferences().getString("sip_server", "sip1.calling-service.example:443");
    }

    public static boolean isTermsPrivacyAccepted() {
        return getPreferences().getBoolean("terms_privacy_accepted", false);
    }

    public static void setTermsPrivacyAccepted() {
        getPreferences().edit().putBoolean("terms_privacy_accepted", true).commit();
    }

    public static String getCallableContactsIds() {
        return getPreferences().getString("callable_contacts_ids", null);
    }

    /**
     * Returns a new empty set when the numbers have never been saved.
     */
    public static Set<String> getCallableContactsNumbers() {
        return getPreferences().getStringSet("callable_contacts_number", new HashSet<String>());
    }

    /**
     * Numbers are written with apply, which returns before the write finishes; the sync time is
     * recorded last, and isCallableContactsExpired reads it.
     */
    public static void saveCallableContacts(Set<Long> contactIds, Set<String> numbers) {
        PreferenceStore.saveLongSet("callable_contacts_ids", contactIds);
        getPreferences().edit().putStringSet("callable_contacts_number", numbers).apply();
        PreferenceStore.saveCurrentTime("callable_contacts_last_sync");
    }

    public static boolean isCallableContactsExpired() {
        // Callable contacts are synced again after one week
        return PreferenceStore.isTimestampExpired("callable_contacts_last_sync", 604800000L);
    }

    public static TransportType getSipTransport() {
        // A missing value gives Tls; any stored value other than "tls" gives Tcp.
        return "tls".equals(getPreferences().getString("sip_transport", "tls")) ? TransportType.Tls : TransportType.Tcp;
    }

    public static Map<String, String> getAuthHeaders() {
        // A single header; its value is null when no API key is stored.
        return Collections.singletonMap("Auth-Key", getApiKey());
    }

    @SuppressLint({"ApplySharedPref"})
    public void setLocale(String locale) {
        // The locale is stored first, then applied to the application's resources; activities pick
        // it up through applyStoredLocale.
        getPreferences().edit().putString("locale", locale).commit();
        applyLocale(this, locale);
    }

    /**
     * Changes the resources' configuration in place; a null or empty locale falls back to the
     * device default.
     */
    private static void applyLocale(Context context, String locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (!TextUtils.isEmpty(locale)) {
            configuration.locale = new Locale(locale);
        } else {
            configuration.locale = Locale.getDefault();
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Activities call this in onCreate before setContentView, so their layouts inflate with the
     * stored language.
     */
    public static void applyStoredLocale(Context context) {
        applyLocale(context, getLocale());
    }

    /**
     * synchronized, so two first calls at the same time still build only one tracker; the user id
     * is set only when a number is stored.
     */
    public synchronized Tracker getTracker() {
        if (this.tracker == null) {
            this.tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            this.tracker.enableExceptionReporting(true);
            String msisdn = getMsisdn();
            if (msisdn != null) {
                this.tracker.set("&uid", HashUtils.hash(msisdn));
            }
        }
        return this.tracker;
    }

    public static void trackScreen(String screenName) {
        Tracker tracker = getInstance().getTracker();
        // The screen name stays on the tracker and applies to later hits until it is set again.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void trackEvent(String category, String action) {
        getInstance().getTracker().send(new HitBuilders.EventBuilder(category, action).build());
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Sends the registration event under the given category and action names.
     */
    public static void onSignupRequestSent() {
        trackEvent("registration", "akcija2_zahtev_za_SMS_kod_prihvacen");
    }
}
