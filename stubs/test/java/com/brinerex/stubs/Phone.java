// The phone's side for the tests and the start (stubs/): puts the stand-ins in place, answers the
// permission prompt as a user would, follows started activities, shows the app's badge and waits on the main looper.
package com.brinerex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brinerex.App;
import com.brinerex.MainActivity;
import com.brinerex.core.CoreManager;
import com.brinerex.receivers.CallStateManager;
import com.brinerex.services.SipService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Prepares each test process and stands in for the phone's user and system. setUp clears the
 * SipService, CoreManager and CallStateManager singletons, restarts the ApiServer and records the
 * path of each finished request in finished. startMain counts those paths to know when the SIP
 * check was answered, and waitFor drives Robolectric's main looper until a condition holds.
 */
public final class Phone {
    private static final String BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    private static final String SIP_CHECK = "/api/profile/config";

    public static ApiServer api;

    /**
     * The paths of the API requests the app finished since setUp, answered or not, in order. Volley
     * finishes a cancelled request on its own threads, so the list takes writes from any thread.
     */
    public static final List<String> finished = new CopyOnWriteArrayList<>();

    private Phone() {
    }

    /**
     * A fresh process (no SIP service, core or headset state left by an earlier test), the API
     * stand-in started afresh, the contacts provider registered and a Serbian SIM put in.
     */
    public static ApiServer setUp() {
        ReflectionHelpers.setStaticField(SipService.class, "instance", null);
        ReflectionHelpers.setStaticField(CoreManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CallStateManager.class, "instance", null);
        api = ApiServer.start();
        api.reset();
        finished.clear();
        App.getInstance().getRequestQueue().addRequestFinishedListener(request -> finished.add(Uri.parse(request.getUrl()).getPath()));
        ContactsProviderStub.register();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("rs");
        return api;
    }

    /** A user signed up on the server and in the app, with the terms accepted. */
    public static void signIn(String msisdn) {
        String[] keys = api.signUp(msisdn);
        App.saveCredentials(msisdn, keys[0], keys[1]);
        App.setTermsPrivacyAccepted();
    }

    /** Grants what the activity asked for at the prompt and hands it the answer. */
    public static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // Every requested permission is always granted here, unlike a real user, who may deny
        // some, so the app's denied path is never taken.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /**
     * Launches the main screen from the launcher, allows what it asks at the prompt and waits for
     * the answer to its SIP server check, which may put a fresh dialer in place.
     */
    public static ActivityController<MainActivity> startMain(Intent intent) {
        int checks = Collections.frequency(finished, SIP_CHECK);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        allowPermissions(controller.get());
        waitFor(() -> Collections.frequency(finished, SIP_CHECK) > checks);
        return controller;
    }

    /** Launches the activity that was started last, as the system would; null when none was. */
    @SuppressWarnings("unchecked")
    public static Activity followStartedActivity() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // An activity that finishes in onCreate is never shown.
            Activity activity = controller.get().isFinishing() ? controller.get() : controller.start().postCreate(null).resume().visible().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts a home screen on the phone that shows the count on the app's icon (a badge). */
    public static void installBadgeLauncher() {
        // Only a receiver and its filter are registered, and nothing draws a badge, so badge()
        // reads the broadcasts the app sent.
        ComponentName launcher = new ComponentName("com.android.launcher3", "com.android.launcher3.BadgeReceiver");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForReceiver(launcher, new IntentFilter(BADGE_UPDATE));
    }

    /** The count the app last put on its icon, or -1 when it put none. */
    public static int badge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE_UPDATE.equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
