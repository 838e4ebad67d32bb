/*
 * Follows notifications from the PushNotification module and the push services to the shade and
 * back to JS. startApp writes a bundle file of PushNotification calls, one JSON line each, points
 * the "react.bundle" property at it, and starts MainActivity so the calls run. Work the services
 * queue is held by the shadowed job queue until runJobs runs it, after which the shade's
 * notifications are read from the NotificationManager shadow. Alarms are inspected and fired
 * through the AlarmManager shadow, and JS events are read from captured standard output, restored
 * after each test along with the bundle property.
 */
package com.pelsavio.homenetworksecurity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.homenetworksecurity.AndroidParts;
import com.pelsavio.homenetworksecurity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Local and pushed notifications from the PushNotification module and the push service through
 * JobNotificationService to the notification shade, and a click back to JS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidParts.ShadowJobQueue.class)
public class NotificationsTest {
    /**
     * Used both in the calls and in the expected output; the click test escapes its quotes,
     * because the event's data arrives as a JSON string.
     */
    private static final String USER_INFO = "\"userInfo\":{\"type\":\"7\",\"notificationID\":\"n7\"}";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private PrintStream mStdout;

    @Before
    public void captureOutput() {
        mStdout = System.out;
        System.setOut(new PrintStream(mOut, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(mStdout);
        System.clearProperty("react.bundle");
    }

    /** Starts the app with a bundle of PushNotification calls and runs it. */
    private ActivityController<MainActivity> startApp(String... calls) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String call : calls) {
            // Each call becomes one line naming the module, with the caller's method and args
            // fields after it.
            lines.add("{\"module\":\"PushNotification\"," + call + "}");
        }
        File bundle = mFolder.newFile();
        Files.write(bundle.toPath(), lines);
        System.setProperty("react.bundle", bundle.getPath());
        // setup takes the activity through create, start and resume; idling the main looper then
        // lets work posted by the bundle's calls finish before the test looks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Runs the queued work in JobNotificationService and gives what the shade shows. */
    private List<Notification> runJobs() throws Exception {
        // Queued jobs are run first, since notifications reach the shade only once their job has
        // run.
        AndroidParts.runJobs();
        NotificationManager manager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static String text(Notification notification) {
        // Title and text joined by ": ", e.g. "Home Network Security: Scan finished".
        return notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFiresAndItsClickReachesJs() throws Exception {
        // One minute ahead, so the alarm is armed but not yet due when the test checks.
        long fireTime = System.currentTimeMillis() + 60000;
        ActivityController<MainActivity> app = startApp("\"method\":\"scheduleLocalNotification\",\"args\":"
                + "[{\"alertBody\":\"Scan finished\",\"fireTime\":" + fireTime + "," + USER_INFO + "}]");
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm must be armed for the exact millisecond asked for.
        assertEquals(fireTime, alarm.getTriggerAtMs());
        // Nothing reaches the shade before the alarm fires.
        assertTrue(runJobs().isEmpty());

        // Firing sends the alarm's intent; idling lets its handling queue the job that runJobs
        // then runs to post the notification.
        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        List<Notification> posted = runJobs();
        assertEquals(1, posted.size());
        assertEquals("Home Network Security: Scan finished", text(posted.get(0)));

        // Replays the click as a new intent to the running activity, which must send userInfo and
        // alertBody to JS as one JSON string.
        app.newIntent(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        assertTrue(mOut.toString().contains("{\"event\":\"localNotificationReceived\",\"data\":\"{"
                + USER_INFO.replace("\"", "\\\"") + ",\\\"alertBody\\\":\\\"Scan finished\\\"}\"}"));
    }

    @Test
    public void presentedNotificationIsPostedAtOnceAndCancelledScheduleNeverFires() throws Exception {
        // Calls run in order: present posts at once, schedule arms an alarm, and the cancel with
        // the same type and notificationID removes it again.
        startApp("\"method\":\"presentLocalNotification\",\"args\":[{\"alertBody\":\"Router updated\","
                        + USER_INFO + "}]",
                "\"method\":\"scheduleLocalNotification\",\"args\":[{\"alertBody\":\"Later\",\"fireTime\":"
                        + (System.currentTimeMillis() + 60000) + "," + USER_INFO + "}]",
                "\"method\":\"cancelLocalNotifications\",\"args\":[{\"type\":\"7\",\"notificationID\":\"n7\"}]");
        List<Notification> posted = runJobs();
        assertEquals(1, posted.size());
        assertEquals("Home Network Security: Router updated", text(posted.get(0)));
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // An empty alarm list shows the cancel matched the scheduled notification.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void pushMessageIsShownAndOnlyType302KeepsItsOwnNotification() throws Exception {
        // A push without a badge field leaves the shade empty.
        push("5", "{\"alert\":{\"title\":\"No badge\",\"body\":\"Never shown\"}}");
        assertTrue(runJobs().isEmpty());

        push("5", "{\"badge\":1,\"alert\":{\"title\":\"New device\",\"body\":\"A phone joined\"}}");
        // Types 5 and 17 are expected to leave one notification between them, the later one, while
        // type 302 keeps its own.
        push("17", "{\"badge\":2,\"alert\":{\"title\":\"New device\",\"body\":\"A TV joined\"}}");
        push("302", "{\"badge\":3,\"alert\":{\"title\":\"Licence\",\"body\":\"Renew now\"}}");
        List<String> shown = new ArrayList<>();
        for (Notification notification : runJobs()) {
            // Each click carries the push that its notification shows.
            shown.add(text(notification) + " " + shadowOf(notification.contentIntent).getSavedIntent()
                    .getBundleExtra("LAUNCH_KEY_NOTIFICATION_EXTRAS").getString("type"));
        }
        // Sorted because the order in the shade is not part of what is checked.
        shown.sort(null);
        assertEquals(Arrays.asList("Licence: Renew now 302", "New device: A TV joined 17"), shown);
    }

    @Test
    public void notificationServiceCancelsFromAnyInstanceAndKeepsEachNotificationsClick() throws Exception {
        // create() without a start command gives a ready instance whose methods can be called
        // directly.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        long fireTime = System.currentTimeMillis() + 60000;
        service.scheduleNotification("7", "n7", "Scan finished", fireTime);
        service.scheduleNotification("8", "n8", "Later", fireTime);
        // A new instance, as after the service was recreated, cancels what the first one armed.
        Robolectric.buildService(NotificationService.class).create().get().cancelScheduleNotification("8");
        AlarmManager alarms = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Only n7's alarm remains after the cancel.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals("Home Network Security: Scan finished", text(runJobs().get(0)));

        for (String type : new String[] {"302", "5"}) {
            // Calls onStartCommand directly with the received action, for type 302 first and type
            // 5 after it.
            service.onStartCommand(new Intent("ACTION_NOTIFICATION_RECEIVED").putExtra("type", type).putExtra("aps",
                    "{\"badge\":1,\"alert\":{\"title\":\"Type " + type + "\",\"body\":\"Tap me\"}}"), 0, 1);
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 302 must still open with type "302" after the type 5 push was
        // posted, so the later push did not take over its click.
        assertEquals("302", shadowOf(shadowOf(manager).getNotification(302).contentIntent).getSavedIntent()
                .getStringExtra("type"));
    }

    private void push(String type, String aps) {
        // Simulates a delivered push by starting PushMessagingService with a messaging event
        // intent that carries type and aps.
        Robolectric.buildService(PushMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", type).putExtra("aps", aps))
                .create().startCommand(0, 1);
    }
}
