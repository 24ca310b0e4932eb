package com.alsanex.nova_alarm_plugin_example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;

import com.alsanex.nova_alarm_plugin.KeepAliveService;

import devicecalendar.CalendarProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The Dart side of the example app, under Robolectric: sends each line of the system property
 * "calls" (a method name, then its arguments as JSON) on the channel "nova_alarm_plugin", prints
 * each reply and plays Android's part. Started by example/run; the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<KeepAliveService> service;
    private int startId;

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (String line : System.getProperty("calls", "").split("\n")) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            JSONObject json = new JSONObject(call.length > 1 ? call[1] : "{}");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                arguments.put(key, json.isNull(key) ? null : json.get(key));
            }
            boolean[] replied = {false};
            System.out.print(call[0] + " -> ");
            activity.engine.getDartExecutor().send("nova_alarm_plugin", new MethodCall(call[0], arguments),
                    new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                            replied[0] = true;
                            System.out.println(result);
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            replied[0] = true;
                            System.out.println("error " + errorCode + ": " + errorMessage);
                        }

                        @Override
                        public void notImplemented() {
                            replied[0] = true;
                            System.out.println("not implemented");
                        }
                    });
            if (!replied[0]) {
                System.out.println("no reply");
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            runStartedServices();
        }
        printNotifications("Notifications:");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        System.out.println("Alarms:");
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("  at " + alarm.getTriggerAtMs() + " id "
                    + shadowOf(alarm.operation).getSavedIntent().getIntExtra("notifyId", 0));
        }
        System.out.println("Calendar events:");
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            while (events.moveToNext()) {
                String id = events.getString(events.getColumnIndex(CalendarContract.Events._ID));
                System.out.print("  " + id + " " + events.getString(events.getColumnIndex(CalendarContract.Events.TITLE))
                        + ": " + events.getString(events.getColumnIndex(CalendarContract.Events.DESCRIPTION))
                        + " from " + events.getLong(events.getColumnIndex(CalendarContract.Events.DTSTART))
                        + " to " + events.getLong(events.getColumnIndex(CalendarContract.Events.DTEND)));
                try (Cursor reminders = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                        new String[]{CalendarContract.Reminders.MINUTES}, CalendarContract.Reminders.EVENT_ID + " = ?",
                        new String[]{id}, null)) {
                    while (reminders.moveToNext()) {
                        System.out.print(", reminder " + reminders.getInt(0) + " minutes before");
                    }
                }
                System.out.println();
            }
        }
        if (!alarms.getScheduledAlarms().isEmpty()) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                alarms.fireAlarm(alarm);
            }
            runStartedServices();
            printNotifications("Notifications once the alarms rang:");
        }
    }

    /** Runs KeepAliveService with each intent that was started, as Android does. */
    private void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(KeepAliveService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void printNotifications(String heading) {
        System.out.println(heading);
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("  " + posted.getId() + " on \"" + notification.getChannelId() + "\": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
        }
    }
}
