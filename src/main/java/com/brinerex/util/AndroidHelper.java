/*
 * Wraps Android platform and linphone SDK calls that the app uses in many places as static
 * helpers. The logging setup sends every message the SDK writes to logcat at a matching priority.
 * The key helpers turn back and volume presses into app actions, and volume goes through
 * CoreManager. The network check joins the active connection state with a filter that rejects slow
 * mobile links. The only shared state is a Handler bound to the main looper, created when the
 * class loads.
 */
package com.brinerex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import com.brinerex.core.CoreManager;

import org.linphone.core.Factory;
import org.linphone.core.LogCollectionState;
import org.linphone.core.LogLevel;
import org.linphone.core.LoggingService;
import org.linphone.core.LoggingServiceListener;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

public final class AndroidHelper {

    /**
     * Bound to the main looper, so Runnables posted through runOnMainThread run on the UI thread
     * whatever thread posts them.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void setupLogging(boolean isDebugEnabled, String appName) {
        Factory.instance().setDebugMode(isDebugEnabled, appName);
        // EnabledWithoutPreviousLogHandler keeps the SDK collecting logs while the listener set
        // below takes over its output.
        Factory.instance().enableLogCollection(LogCollectionState.EnabledWithoutPreviousLogHandler);
        Factory.instance().getLoggingService().setListener(new LoggingServiceListener() {
            @Override
            public void onLogMessageWritten(LoggingService logService, String domain, LogLevel lev, String message) {
                // SDK levels map onto logcat priorities: Debug to d, Message to i, Warning to w
                // and Error to e.
                switch (lev) {
                    case Debug:
                        Log.d(domain, message);
                        break;
                    case Message:
                        Log.i(domain, message);
                        break;
                    case Warning:
                        Log.w(domain, message);
                        break;
                    case Error:
                        Log.e(domain, message);
                        break;
                    // Any other level, including ones this switch does not name, is logged through
                    // wtf.
                    default:
                        Log.wtf(domain, message);
                }
            }
        });
    }

    /**
     * Returns at once; the action runs later, after the messages already queued on the main
     * thread.
     */
    public static void runOnMainThread(Runnable action) {
        mainHandler.post(action);
    }

    public static boolean handleBackKey (Activity activity, int keyCode, KeyEvent event) {
        // A repeat count of zero reacts only to the first key-down of a held press, so holding
        // back does not start several home intents.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Sends the user to the home screen instead of finishing the activity; returning true
            // tells the caller the key was consumed.
            Intent startMain = new Intent().setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(startMain);
            return true;
        }

        return false;
    }

    public static boolean handleVolumeKey(int keyCode) {
        // Volume keys are consumed only when Hacks reports that soft volume is needed or the
        // platform is ICE_CREAM_SANDWICH_MR1 or newer; otherwise false leaves them to the system.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
                (Hacks.needSoftvolume() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
            // Up adjusts the core volume by +1 and down by -1.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                CoreManager.getInstance().adjustVolume(1);
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                CoreManager.getInstance().adjustVolume(-1);
            return true;
        }

        return false;
    }

    /**
     * Any non-mobile type counts as usable, and a mobile link counts only if its subtype is not
     * GPRS, EDGE or iDEN. For example, a mobile connection on EDGE gives false, while Wi-Fi gives
     * true whatever its subtype.
     */
    private static boolean isUsableNetworkType(int type, int subType) {
        return type != ConnectivityManager.TYPE_MOBILE ||
                (subType != TelephonyManager.NETWORK_TYPE_GPRS &&
                        subType != TelephonyManager.NETWORK_TYPE_EDGE &&
                        subType != TelephonyManager.NETWORK_TYPE_IDEN);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();

        // A null result means there is no active network; a connected network is still rejected if
        // isUsableNetworkType filters out its type.
        return network != null && network.isConnected() &&
                isUsableNetworkType(network.getType(), network.getSubtype());
    }
}
