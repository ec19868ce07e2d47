/*
 * Builds one linphone Core, starts it and keeps it running, then hands it out through static
 * getters that read the published instance. create() signs the core in and starts it before
 * publishing the manager, so a reader sees either no manager or a started one. A Runnable on the
 * main looper calls iterate() every 20 ms until destroy() removes it. The instance methods place
 * and accept calls and set call audio through AudioManager, and three flags hold state that
 * setters report from outside.
 */
package com.brinerex.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brinerex.App;
import com.brinerex.receivers.KeepAliveReceiver;
import com.brinerex.util.PhoneNumberFormatter;

import java.util.Locale;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;

/**
 * Owns the one SIP core: signed in to App.getSipServer() as App.getMsisdn(), iterated on the main
 * looper and watching screen on/off through KeepAliveReceiver from create() until destroy(). It
 * also drives the phone's call audio and keeps the state the receivers report.
 */
public class CoreManager {
    /**
     * Delay in milliseconds between two iterate() calls on the main looper.
     */
    private static final long ITERATE_INTERVAL_MS = 20;

    /**
     * Volatile so the static getters, which read it without the lock, see the manager that
     * create() published.
     */
    private static volatile CoreManager instance;

    private final Context context;
    private final AudioManager audioManager;
    /**
     * Bound to the main looper, so every iterate() and every repost runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each iteration, so it keeps running until destroy() removes it; it
     * reads core, which startCore() sets before the first post.
     */
    private final Runnable iterateTask = new Runnable() {
        @Override
        public void run() {
            core.iterate();
            handler.postDelayed(this, ITERATE_INTERVAL_MS);
        }
    };
    private final KeepAliveReceiver keepAliveReceiver = new KeepAliveReceiver();
    private Core core;

    private boolean gsmCallActive;
    private boolean onHook = true;
    /**
     * Only setHandsetActive writes it and only isHandsetActive reads it; nothing in this class
     * acts on it.
     */
    private boolean handsetActive;

    /**
     * Keeps the application context rather than the caller's, so a manager held in a static field
     * does not hold on to an activity.
     */
    private CoreManager(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The manager is published only after startCore() returns, so getCore() never hands out a core
     * that has not been started.
     */
    public static synchronized void create(Context context) {
        CoreManager manager = new CoreManager(context);
        manager.startCore();
        instance = manager;
    }

    private void startCore() {
        Factory factory = Factory.instance();
        core = factory.createCore();

        // The identity uses the bare host and the server address keeps host and port: for
        // App.getSipServer() "host:5060" over TLS, the identity is sip:<msisdn>@host and the
        // server address is sip:host:5060;transport=tls.
        ProxyConfig proxy = core.createProxyConfig();
        proxy.setIdentityAddress(factory.createAddress("sip:" + App.getMsisdn() + "@" + getServerHost()));
        proxy.setServerAddr("sip:" + App.getSipServer() + ";transport="
                + App.getSipTransport().name().toLowerCase(Locale.ROOT));
        core.addProxyConfig(proxy);
        // The MSISDN serves as the auth user name as well as the identity's user part.
        core.addAuthInfo(factory.createAuthInfo(App.getMsisdn(), App.getPassword()));
        // The core is started before iteration is posted and before the receiver is registered.
        core.start();

        // The first iteration runs 20 ms after start, and iterateTask then keeps itself going.
        handler.postDelayed(iterateTask, ITERATE_INTERVAL_MS);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered in code, so this receiver
        // is registered here and removed again in destroy().
        context.registerReceiver(keepAliveReceiver, filter);
    }

    /**
     * Stops and drops the core; does nothing when there is none.
     */
    public static synchronized void destroy() {
        CoreManager manager = instance;
        if (manager == null) {
            return;
        }
        // Cleared first, so getCore() and isReady() already report no core while it is being
        // stopped.
        instance = null;
        // Iteration is removed before core.stop(), so iterate() is not called on a stopped core.
        manager.handler.removeCallbacks(manager.iterateTask);
        manager.context.unregisterReceiver(manager.keepAliveReceiver);
        manager.core.stop();
    }

    /**
     * Null before create() and after destroy().
     */
    public static CoreManager getInstance() {
        return instance;
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * The core, or null when there is none.
     */
    public static Core getCore() {
        // Read once into a local, so a concurrent destroy() cannot null it between the check and
        // the dereference.
        CoreManager manager = instance;
        return manager == null ? null : manager.core;
    }

    public static Core getCoreOrNull() {
        return getCore();
    }

    /**
     * True once the core is made and started.
     */
    public static boolean isReady() {
        return getCore() != null;
    }

    public static int getMissedCallsCount() {
        Core core = getCore();
        return core == null ? 0 : core.getMissedCallsCount();
    }

    /**
     * The host of App.getSipServer(), which is "host:port".
     */
    private static String getServerHost() {
        String server = App.getSipServer();
        // Takes everything before the first colon, and the whole string when there is no colon:
        // "host:5060" gives "host".
        int colon = server.indexOf(':');
        return colon < 0 ? server : server.substring(0, colon);
    }

    /**
     * Calls the number at the SIP server. With normalize, a number a person typed or picked is
     * brought to the server's form: PhoneNumberFormatter's where it takes it, else its digits.
     * An empty number places no call.
     */
    public void newOutgoingCall(String number, boolean normalize) {
        // Only the typed-number path is rewritten; with normalize false the number goes out
        // exactly as given.
        if (normalize && number != null) {
            String normalized = PhoneNumberFormatter.normalizePhoneNumber(context, number);
            // A null from the formatter falls back to the digits alone, so "+ -" becomes "" and
            // the check below then places no call.
            number = normalized != null ? normalized : number.replaceAll("\\D", "");
        }
        // A null number also returns here, whether or not it was normalized.
        if (TextUtils.isEmpty(number)) {
            return;
        }
        // The callee address is built from the bare host, as the identity is, not from host and
        // port.
        core.invite("sip:" + number + "@" + getServerHost());
    }

    /**
     * True when the call was accepted.
     */
    public boolean acceptCallWithParams(Call call, CallParams params) {
        // The core returns 0 on success and a non-zero code on failure.
        return core.acceptCallWithParams(call, params) == 0;
    }

    public void routeAudioToSpeaker(boolean speakerOn) {
        audioManager.setSpeakerphoneOn(speakerOn);
    }

    public boolean isSpeakerEnabled() {
        return audioManager.isSpeakerphoneOn();
    }

    public void enterCallMode() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void exitCallMode() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * One step of the call volume up for a positive direction, down otherwise.
     */
    public void adjustVolume(int direction) {
        // FLAG_SHOW_UI shows the system volume panel on each step; a direction of 0 lowers the
        // volume.
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
    }

    public void setGsmCallActive(boolean active) {
        gsmCallActive = active;
    }

    public void setOnHook(boolean onHook) {
        this.onHook = onHook;
    }

    public void setHandsetActive(boolean active) {
        handsetActive = active;
    }

    public boolean isHandsetActive() {
        return handsetActive;
    }
}
