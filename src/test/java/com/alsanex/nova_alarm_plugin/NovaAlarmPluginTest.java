/*
 * Each test gets a fresh MainActivity with CalendarProvider registered and a KeepAliveService
 * controller. It reaches the plugin only through the channel, with ExampleRunner.send. After every
 * call it runs the started services, so notifications posted by the service exist before the
 * assertions. Results are checked on Robolectric's notification and alarm shadows and on the
 * provider's tables. Calendar permissions start out ungranted, so tests that store events grant
 * them first.
 */
package com.alsanex.nova_alarm_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.alsanex.nova_alarm_plugin_example.ExampleRunner;
import com.alsanex.nova_alarm_plugin_example.MainActivity;

import devicecalendar.CalendarProvider;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/** Each job through the channel, with the plugin attached as the example's MainActivity does. */
@RunWith(RobolectricTestRunner.class)
public class NovaAlarmPluginTest {
    /**
     * The order matters, because assertArrayEquals compares the requested array element by
     * element.
     */
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private ServiceController<KeepAliveService> service;
    private MainActivity activity;
    private BinaryMessenger messenger;

    @Before
    public void setUp() {
        // The provider is registered before the activity is created, as in ExampleRunner, so the
        // plugin's calendar calls reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        activity = Robolectric.setupActivity(MainActivity.class);
        messenger = activity.engine.getDartExecutor();
        service = Robolectric.buildService(KeepAliveService.class).create();
    }

    /** Sends a call, runs the services it started, and gives the reply. */
    private String call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        String reply = ExampleRunner.send(messenger, method, arguments);
        // Without this, notifications that KeepAliveService posts on start would not exist yet
        // when the test checks them.
        ExampleRunner.runStartedServices(service);
        return reply;
    }

    private static void assertNotification(Notification n, String channel, String title, String text, boolean ongoing) {
        assertEquals(channel, n.getChannelId());
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // Ongoing means FLAG_ONGOING_EVENT is set.
        assertEquals(ongoing, (n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    private Cursor query(Uri uri) {
        return app.getContentResolver().query(uri, null, null, null, null);
    }

    @Test
    public void initClockServicePostsTheOngoingNotification() {
        // A reply of "true" is String.valueOf of a Boolean result.
        assertEquals("true", call("initClockService", "title", "Baby log", "content", "Tracking"));
        assertNotification(notifications.getNotification(KeepAliveService.NOTICE_ID), "default", "Baby log", "Tracking", true);
        // With no title, the expected title becomes the host app's label, "Nova Alarm Example".
        call("initClockService", "content", "Tracking");
        assertNotification(notifications.getNotification(KeepAliveService.NOTICE_ID), "default", "Nova Alarm Example", "Tracking", true);
    }

    @Test
    public void showAndroidNotificationPostsOnAlertUnderItsId() {
        // The id key is sent exactly as spelled here. The notification is then expected under id 7
        // on channel "alert".
        assertEquals("true", call("showAndroidNotification", "title", "Feed", "content", "Bottle", "nofityId", 7));
        assertNotification(notifications.getNotification(7), "alert", "Feed", "Bottle", false);
    }

    @Test
    public void unknownMethodRepliesNotImplemented() {
        // No method named snooze is handled, so the handler is expected to answer notImplemented.
        assertEquals("not implemented", call("snooze"));
    }

    @Test
    public void registerWithSetsTheHandlerAndTheActivity() {
        Activity v1Activity = Robolectric.setupActivity(Activity.class);
        // Replacing the messenger field makes call() send on the registrar's messenger instead of
        // the activity engine's.
        messenger = new DartExecutor();
        NovaAlarmPlugin.registerWith(new PluginRegistry.Registrar() {
            public Activity activity() { return v1Activity; }
            public BinaryMessenger messenger() { return messenger; }
        });
        call("requestCalendarPermission");
        // The permission request is expected on v1Activity, which shows that registerWith bound
        // the plugin to the registrar's activity.
        assertArrayEquals(CALENDAR, shadowOf(v1Activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void keepAliveServicePostsNothingWithoutExtrasAndRestartsWhenDestroyed() {
        // An intent with no extras, flags 0 and start id 1.
        service.withIntent(new Intent(app, KeepAliveService.class)).startCommand(0, 1);
        assertTrue(notifications.getAllNotifications().isEmpty());
        service.destroy();
        // Destroying the service is expected to start KeepAliveService again.
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void setClockRingsAtItsTimeWithItsNotification() {
        assertEquals("true", call("setClock", "id", 3, "title", "Feed", "content", "Bottle", "time", 1900000000000L));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1900000000000L, alarm.getTriggerAtMs());
        // Firing only records the service start from the alarm's PendingIntent, so the services
        // are run before the notification is checked.
        alarms.fireAlarm(alarm);
        ExampleRunner.runStartedServices(service);
        // The notification id is the clock id, 3.
        assertNotification(notifications.getNotification(3), "alert", "Feed", "Bottle", false);
    }

    @Test
    public void setClockWithoutTimeRepliesAnErrorAndSchedulesNothing() {
        assertEquals("error NO_TIME: setClock needs a time", call("setClock", "id", 5, "title", "x"));
        // A missing time is rejected before anything is scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void cancelAllClockCancelsEveryClock() {
        call("setClock", "id", 3, "time", 1900000000000L);
        // A second clock, 600000 ms (ten minutes) after the first, so cancelling must remove two
        // distinct alarms.
        call("setClock", "id", 4, "time", 1900000600000L);
        assertEquals("true", call("cancelAllClock"));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void requestCalendarPermissionAsksForBoth() {
        // "null" is String.valueOf of a null success result.
        assertEquals("null", call("requestCalendarPermission"));
        assertArrayEquals(CALENDAR, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void calendarCallsWithoutThePermissionsReplyAnError() {
        assertEquals("error PERMISSION_DENIED: calendar permissions are not granted", call("insertCalenderEvent", "title", "Vaccine", "startTime", 1, "endTime", 2));
        assertEquals("error PERMISSION_DENIED: calendar permissions are not granted", call("deleteCalendarEvent", "eventId", 1));
        // The permission check fails before the provider is touched, so the events table stays
        // empty.
        assertEquals(0, query(CalendarContract.Events.CONTENT_URI).getCount());
    }

    @Test
    public void insertCalenderEventStoresTheEventAndItsReminder() {
        shadowOf(app).grantPermissions(CALENDAR);
        // send gives the reply as text, so the event id is parsed back. The end time lies 3600000
        // ms (one hour) after the start.
        long id = Long.parseLong(call("insertCalenderEvent", "title", "Vaccine", "content", "Clinic",
                "startTime", 1900000000000L, "endTime", 1900003600000L, "remindMinutes", 30));
        Cursor event = query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id));
        assertTrue(event.moveToFirst());
        assertEquals("Vaccine", event.getString(event.getColumnIndex(CalendarContract.Events.TITLE)));
        assertEquals(1900003600000L, event.getLong(event.getColumnIndex(CalendarContract.Events.DTEND)));
        // setUp registers a new provider for each test, so the first reminder row is the one this
        // insert made.
        Cursor reminder = query(CalendarContract.Reminders.CONTENT_URI);
        assertTrue(reminder.moveToFirst());
        assertEquals(id, reminder.getLong(reminder.getColumnIndex(CalendarContract.Reminders.EVENT_ID)));
        assertEquals(30, reminder.getInt(reminder.getColumnIndex(CalendarContract.Reminders.MINUTES)));
    }

    @Test
    public void deleteCalendarEventRepliesWhetherOneWasDeleted() {
        shadowOf(app).grantPermissions(CALENDAR);
        // Without remindMinutes, the reminder is stored with 0 minutes.
        long id = Long.parseLong(call("insertCalenderEvent", "title", "Vaccine", "startTime", 1, "endTime", 2));
        assertEquals("true", call("deleteCalendarEvent", "eventId", id));
        assertEquals(0, query(CalendarContract.Events.CONTENT_URI).getCount());
        // The row is already gone, so delete counts 0 and the reply is false.
        assertEquals("false", call("deleteCalendarEvent", "eventId", id));
    }
}
