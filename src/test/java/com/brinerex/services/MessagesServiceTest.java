/*
 * Tests MessagesService's copying of texts from the stubbed API into the messages provider, along
 * with the unread notification (id 0) and the launcher badge. Work that the app queues through
 * JobIntentService is caught by WorkKeepingJobScheduler instead of being run, and runQueuedWork
 * then runs exactly one queued item on a worker thread. That lets each test trigger a sync, either
 * by a push or by startMessageSync, and then check the rows, the notification and the badge in
 * order. Rows are counted with raw SQL selections against the Messages provider.
 */
package com.brinerex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.JobIntentService;

import com.brinerex.App;
import com.brinerex.MessagesActivity;
import com.brinerex.R;
import com.brinerex.content.MessagesContract.Messages;
import com.brinerex.push.MessageListenerService;
import com.brinerex.stubs.ContactsProviderStub;
import com.brinerex.stubs.Phone;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

/** Texts copied from the API into the messages provider, with the unread notification and badge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessagesServiceTest.WorkKeepingJobScheduler.class)
public class MessagesServiceTest {
    private static final String ME = "381641234567";
    private static final String ANA = "381651234567";
    private static final String BOB = "381661234567";

    /** The phone's job scheduler, keeping the work handed to it so that the test runs it as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives one test; it holds the intents of enqueued work items in order.
         */
        public static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            // The item is kept and still passed on, so the scheduler shadow keeps its usual
            // behaviour.
            return super.enqueue(job, item);
        }

        /** Forgets the kept work, and the job scheduler of an earlier test's phone that JobIntentService caches. */
        public static void reset() {
            work.clear();
            // The map is emptied in place, because it is a static field that outlives each test's
            // application.
            ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        WorkKeepingJobScheduler.reset();
        Phone.setUp();
        Phone.signIn(ME);
        Phone.api.signUp(ANA);
        Phone.api.signUp(BOB);
        // Gives Phone.badge() a launcher whose badge count it can read.
        Phone.installBadgeLauncher();
    }

    /** Runs the queued work on a worker thread, as the job does, while the main looper answers. */
    private static void runQueuedWork() {
        // Exactly one item must be queued, so every trigger in a test is followed by this call
        // before the next one.
        assertEquals(1, WorkKeepingJobScheduler.work.size());
        Intent work = WorkKeepingJobScheduler.work.remove(0);
        // The service is created with the work's intent, but the work is then run by calling
        // onHandleWork directly rather than through JobIntentService's own processing.
        MessagesService service = Robolectric.buildService(MessagesService.class, work).create().get();
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.start();
        assertTrue(Phone.waitFor(() -> !worker.isAlive()));
    }

    /** The push of type sms, which queues the sync of new texts. */
    private static void pushText() {
        Robolectric.buildService(MessageListenerService.class,
                new Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("type", "sms")).create().startCommand(0, 1);
    }

    private int count(String selection) {
        // A null selection counts every message, and try-with-resources closes the cursor each
        // time.
        try (Cursor cursor = app.getContentResolver().query(Messages.CONTENT_URI, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private Notification notification() {
        // Unread texts post under id 0; this gives null while none is posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void loadsAllTextsOnceThenOnlyNewOnesAndNotifiesTheUnread() {
        ContactsProviderStub.addContact("Ana Petrović", "+381 65 1234567");
        Phone.api.textFrom(ANA, ME, "Zdravo");
        Phone.api.textFrom(ME, ANA, "Ćao");
        MessagesService.startMessageSync(app, true);
        runQueuedWork();
        // The full load stores even the incoming text as read; self tells sent from received, and
        // number holds the other party in both rows.
        assertEquals(1, count("self=0 AND read=1 AND number='" + ANA + "' AND message='Zdravo'"));
        assertEquals(1, count("self=1 AND read=1 AND number='" + ANA + "' AND message='Ćao'"));
        assertTrue(App.getPreferences().getBoolean("sms_initial_load", false));
        // Because the full load stores everything as read, it posts no notification.
        assertEquals(null, notification());

        Phone.api.textFrom(ANA, ME, "Gde si?");
        pushText();
        runQueuedWork();
        // Three rows, not four: the second sync adds only the new text and does not copy the first
        // two again.
        assertEquals(3, count(null));
        assertEquals(1, count("read=0 AND message='Gde si?'"));
        assertEquals("Ana Petrović", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gde si?", notification().extras.getString(Notification.EXTRA_TEXT));
        // The notification's pending intent holds more than one intent, and the second one opens
        // the thread.
        Intent open = shadowOf(notification().contentIntent).getSavedIntents()[1];
        assertEquals(MessagesActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ANA, open.getStringExtra("phoneNumber"));
        assertEquals(1, Phone.badge());
    }

    @Test
    public void aTextToTheOpenThreadIsStoredReadAndLeftOutOfTheNotificationAndBadge() {
        // setup takes the thread with ANA through to resume, so it is the open thread when the
        // sync runs.
        Robolectric.buildActivity(MessagesActivity.class,
                new Intent(app, MessagesActivity.class).putExtra("phoneNumber", ANA)).setup();
        Phone.api.textFrom(ANA, ME, "Vidim");
        Phone.api.textFrom(BOB, ME, "Javi se");
        pushText();
        runQueuedWork();
        // ANA's text arrives while her thread is open, so it is stored as read.
        assertEquals(1, count("read=1 AND number='" + ANA + "' AND message='Vidim'"));
        assertEquals(BOB, notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Javi se", notification().extras.getString(Notification.EXTRA_TEXT));
        // Only Bob's unread text counts, giving a badge of 1 rather than 2.
        assertEquals(1, Phone.badge());
    }

    @Test
    public void unreadTextsFromSeveralSendersShareOneNotification() {
        Phone.api.textFrom(ANA, ME, "Prva");
        Phone.api.textFrom(ANA, ME, "Druga");
        Phone.api.textFrom(BOB, ME, "Treća");
        // A plain sync without any earlier full load still stores the texts unread and notifies.
        MessagesService.startMessageSync(app, false);
        runQueuedWork();
        // The count in the title is 3, the number of texts rather than the two senders.
        assertEquals(app.getString(R.string.notification_sms_multiple, 3), notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, Phone.badge());
    }
}
