/*
 * Hosts the SIP core for the app's lifetime as a started service. On its first start it creates
 * the core through CoreManager if needed, listens for call-state changes and schedules a
 * keep-alive alarm. The call listener opens the incoming-call or in-call screen, keeps the
 * ongoing-call notification (id 1) in step with the current call and refreshes the missed-calls
 * notification (id 2) when a call ends. An activity lifecycle tracker, registered in onCreate,
 * switches the core to foreground when an activity resumes and to background two seconds after the
 * last one pauses. onDestroy tears all of this down and destroys the core.
 */
package com.brinerex.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.brinerex.App;
import com.brinerex.InCallActivity;
import com.brinerex.IncomingCallActivity;
import com.brinerex.MainActivity;
import com.brinerex.R;
import com.brinerex.compat.CompatSelector;
import com.brinerex.receivers.CallStateManager;
import com.brinerex.receivers.KeepAliveReceiver;
import com.brinerex.sip.ContextHolder;
import com.brinerex.core.CoreManager;
import com.brinerex.util.AndroidHelper;
import com.brinerex.util.MessageStore;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListener;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.mediastream.Log;

public final class SipService extends Service {
    /**
     * Set on the first onStartCommand and cleared in onDestroy; isRunning reports whether it is
     * set.
     */
    private static SipService instance;

    /**
     * Created when the service is constructed, on the main thread, so the delayed background
     * checks run on the main looper.
     */
    public Handler handler = new Handler();
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private CoreListener coreListener;
    private NotificationManager notificationManager;

    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Later starts return here, so the core listener, the alarm and CallStateManager are set
        // up only once per service instance.
        if (instance != null) {
            return START_REDELIVER_INTENT;
        }

        if(!CoreManager.isInstantiated()) {
            CoreManager.create(this);
        }

        instance = this;
        coreListener = new CoreListenerStub() {
            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // IncomingReceived and OutgoingInit open full-screen activities from the service,
                // which needs FLAG_ACTIVITY_NEW_TASK. StreamsRunning shows the ongoing
                // notification for this call. Any other state refreshes it from the core's current
                // call, which cancels it when no call is current.
                if (state == Call.State.IncomingReceived) {
                    Intent intent = new Intent(SipService.this, IncomingCallActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (state == Call.State.OutgoingInit) {
                    App.trackScreen("13_odlazni_poziv");

                    Intent intent = new Intent(SipService.this, InCallActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (state == Call.State.StreamsRunning) {
                    updateCallNotification(call);
                } else {
                    updateCallNotification(CoreManager.getCore().getCurrentCall());
                }

                // End falls into the else branch first, so the call notification is updated before
                // the missed-calls count is checked.
                if(state == Call.State.End) {
                    showMissedCallsNotification();
                }
            }
        };

        CoreManager.getCore().addListener(coreListener);

        // Schedule the keep-alive broadcast ten minutes from now
        AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        // FLAG_ONE_SHOT makes the pending intent usable for a single broadcast.
        PendingIntent keepAlivePendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                new Intent(this, KeepAliveReceiver.class),
                PendingIntent.FLAG_ONE_SHOT
        );
        // The trigger time is elapsedRealtime plus 600000 ms, and the alarm type wakes the device.
        CompatSelector.setAlarm(am,
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + (10 * 60 * 1000),
                keepAlivePendingIntent);

        CallStateManager.getInstance().start();

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerLifecycleCallbacks();

        // The base context is handed over before logging and the core are set up.
        ContextHolder.getInstance().init(getBaseContext());

        Factory.instance().setLogCollectionPath(getFilesDir().getAbsolutePath());
        AndroidHelper.setupLogging(false, getString(R.string.app_name));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears any in-call notification left showing from an earlier run of the service.
        notificationManager.cancel(1);
    }

    /**
     * Called with null when no call is current, which removes notification 1.
     */
    public void updateCallNotification(Call call) {
        if(call != null) {
            showOngoingCallNotification();
        } else {
            notificationManager.cancel(1);
        }
    }

    private void showOngoingCallNotification() {
        // The title is taken from the first call in the core's call list. The display name falls
        // back to the username when the address has none.
        Address remoteAddress = CoreManager.getCore().getCalls()[0].getRemoteAddress();
        String displayName = remoteAddress.getDisplayName();
        if (displayName == null) {
            displayName = remoteAddress.getUsername();
        }

        Intent i = new Intent(this, InCallActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Uses the "call" channel. setOngoing keeps the notification from being swiped away while
        // the call lasts.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "call")
                .setContentTitle(displayName)
                .setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notif_call : R.drawable.ic_notif_call_white)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText(getString(R.string.notification_in_call))
                .setContentIntent(pendingIntent);
        Notification notification = builder.build();

        notificationManager.notify(1, notification);
    }

    private void showMissedCallsNotification() {
        int missedCalls = CoreManager.getCore().getMissedCallsCount();

        if(missedCalls > 0) {
            // The badge is unread messages plus missed calls, the same sum MessagesService writes.
            ShortcutBadger.applyCount(this, MessageStore.getUnreadCount(this) + missedCalls);

            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("show_call_log", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            // A count above 1 picks the plural string, and both strings are formatted with the
            // count; for example, 3 missed calls gives the plural title with 3.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default")
                    .setContentTitle(getString(missedCalls > 1 ? R.string.notification_missed_calls : R.string.notification_missed_call, missedCalls))
                    .setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notif_missed : R.drawable.ic_notif_missed_white)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            Notification notification = builder.build();

            notificationManager.notify(2, notification);
        } else {
            // When there are no missed calls, notification 2 is removed.
            notificationManager.cancel(2);
        }
    }

    protected void onEnterBackground() {
        Log.i("App has entered background mode");

        if (CoreManager.getCoreOrNull() != null) {
            CoreManager.getCoreOrNull().enterBackground();
        }
    }

    protected void onLeaveBackground() {
        Log.i("App has left background mode");

        if (CoreManager.getCoreOrNull() != null) {
            CoreManager.getCoreOrNull().enterForeground();
        }
    }

    /**
     * The field guards against registering the tracker twice with the Application.
     */
    private void registerLifecycleCallbacks() {
        if (lifecycleCallbacks != null) {
            return;
        }

        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks = new LifecycleTracker());
    }

    /**
     * All teardown runs inside the try block, so an exception in any step still lets
     * super.onDestroy run. The listener is removed before CoreManager.destroy.
     */
    @Override
    public void onDestroy() {
        try {
            if (lifecycleCallbacks != null) {
                getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }

            Core core = CoreManager.getCoreOrNull();
            if (core != null) {
                core.removeListener(coreListener);
            }

            coreListener = null;
            instance = null;

            CoreManager.destroy();
            notificationManager.cancel(1);
        } catch (Exception e) {
            // nothing to do
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Counts resumed activities to switch the core between foreground and background mode
    class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Only activities seen in onActivityCreated are counted. Activities created before the
         * tracker was registered never change runningActivityCount.
         */
        private ArrayList<Activity> activities = new ArrayList<>();
        private boolean inForeground = false;
        private int runningActivityCount = 0;
        private BackgroundCheckTask pendingBackgroundCheck;

        @Override
        public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i("Activity created:" + activity);

            if (!activities.contains(activity)) {
                activities.add(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i("Activity started:" + activity);
        }

        @Override
        public synchronized void onActivityResumed(Activity activity) {
            Log.i("Activity resumed:" + activity);

            if (activities.contains(activity)) {
                runningActivityCount++;
                Log.i("runningActivities=" + runningActivityCount);

                checkBackgroundState();
            }
        }

        @Override
        public synchronized void onActivityPaused(Activity activity) {
            Log.i("Activity paused:" + activity);

            if (activities.contains(activity)) {
                runningActivityCount--;
                Log.i("runningActivities=" + runningActivityCount);

                checkBackgroundState();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public synchronized void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }

        /**
         * Cancels any earlier task before posting a new one, so at most one live check is pending,
         * 2000 ms after the latest pause.
         */
        void scheduleBackgroundCheck() {
            if (pendingBackgroundCheck != null) {
                pendingBackgroundCheck.cancel();
            }

            handler.postDelayed(pendingBackgroundCheck = new BackgroundCheckTask(), 2000L);
        }

        /**
         * Example: A pauses (count 1 to 0) and a check is scheduled. B resumes within 2 s (count 0
         * to 1), which cancels the check, so the core never enters background.
         */
        void checkBackgroundState() {
            if (runningActivityCount == 0) {
                if (inForeground) {
                    scheduleBackgroundCheck();
                }
            } else if (runningActivityCount > 0) {
                if (!inForeground) {
                    inForeground = true;
                    onLeaveBackground();
                }
                if (pendingBackgroundCheck != null) {
                    pendingBackgroundCheck.cancel();
                    pendingBackgroundCheck = null;
                }
            }
        }

        /**
         * The cancelled flag stops a task that is already posted; Handler callbacks are not
         * removed.
         */
        class BackgroundCheckTask implements Runnable {
            private boolean cancelled;

            void cancel() {
                cancelled = true;
            }

            @Override
            public void run() {
                // The count and the foreground flag are checked again when the task runs, so it
                // only enters background if no activity has resumed since it was posted.
                synchronized (SipService.this) {
                    if (!cancelled) {
                        if ((runningActivityCount == 0) && inForeground) {
                            inForeground = false;
                            onEnterBackground();
                        }
                    }
                }
            }
        }
    }
}
