/*
 * Plays both the Dart side and Android for the plugin. For each call line, it builds an argument
 * map from the JSON and sends the call through the activity engine's messenger. It then grants
 * whatever permissions the activity last requested and delivers any service starts, so later lines
 * see those effects. After the last line it prints posted notifications, scheduled alarms with
 * their notifyId extra, and calendar events with their reminders. It then fires every alarm, runs
 * the services they started and prints the notifications again. send and runStartedServices are
 * static and are also called by NovaAlarmPluginTest.
 */
package com.alsanex.nova_alarm_plugin_example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.service.notification.StatusBarNotification;

import com.alsanex.nova_alarm_plugin.KeepAliveService;

import devicecalendar.CalendarProvider;

import io.flutter.plugin.common.BinaryMessenger;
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
    /**
     * One controller is created up front, so every started intent is delivered to the same
     * KeepAliveService instance through startCommand.
     */
    private final ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class).create();

    @Test
    public void run() throws Exception {
        // The CalendarProvider is registered under the calendar authority before the activity
        // exists, so every CalendarContract URI the plugin uses resolves to it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // When the property is absent, "" splits into a single empty line, which the check below
        // skips. For a line such as setClock {"id":3,"time":1900000000000}, the limit of 2 splits
        // only at the first run of whitespace, so spaces inside the JSON survive.
        for (String line : System.getProperty("calls", "").split("\n")) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            // A method given without JSON gets an empty map rather than null arguments, so every
            // call.argument lookup answers null.
            JSONObject json = new JSONObject(call.length > 1 ? call[1] : "{}");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // JSONObject.get gives its JSONObject.NULL marker for a JSON null, so this turns
                // it into a real null that the plugin's null checks (such as setClock's time)
                // recognise. Numbers keep org.json's Integer or Long type, which the plugin's
                // Number casts accept.
                arguments.put(key, json.isNull(key) ? null : json.get(key));
            }
            // send returns the finished reply here because the messenger runs the handler inline.
            System.out.println(call[0] + " -> " + send(activity.engine.getDartExecutor(), call[0], arguments));
            // Granting the last requested permissions acts as the user accepting the dialog, so
            // calendar calls on later lines pass their permission check.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            // Robolectric only records startService intents; without this step, a call such as
            // initClockService would post nothing.
            runStartedServices(service);
        }
        printNotifications("Notifications:");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        System.out.println("Alarms:");
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A missing notifyId extra prints as 0. The saved intent is the one AlarmUtils put
            // into the PendingIntent.
            System.out.println("  at " + alarm.getTriggerAtMs() + " id "
                    + shadowOf(alarm.operation).getSavedIntent().getIntExtra("notifyId", 0));
        }
        System.out.println("Calendar events:");
        printRows(CalendarContract.Events.CONTENT_URI, null);
        if (!alarms.getScheduledAlarms().isEmpty()) {
            // The loop walks a copy, so any change fireAlarm makes to the scheduled list cannot
            // disturb the iteration.
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                alarms.fireAlarm(alarm);
            }
            // A fired alarm only records the service start from its PendingIntent, so the services
            // must run again before its notification exists.
            runStartedServices(service);
            printNotifications("Notifications once the alarms rang:");
        }
    }

    /** Sends a call on the channel as the Dart side does and gives its reply as text. */
    public static String send(BinaryMessenger messenger, String method, Map<String, Object> arguments) {
        // The one-element array lets the anonymous Result write the reply. "no reply" remains only
        // when the handler answers nothing.
        String[] reply = {"no reply"};
        messenger.send("nova_alarm_plugin", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { reply[0] = String.valueOf(result); }
            public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }
            public void notImplemented() { reply[0] = "not implemented"; }
        });
        return reply[0];
    }

    /** Runs KeepAliveService with each intent that was started, as Android does. */
    public static void runStartedServices(ServiceController<KeepAliveService> service) {
        // Drains the queue of started intents until getNextStartedService gives null. Starts made
        // during startCommand join the same queue and are handled by the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    /** Prints each event, or with a selection each of its reminders, with all its columns. */
    private void printRows(Uri uri, String selection, String... args) {
        // A null projection returns every column of the table.
        try (Cursor rows = app.getContentResolver().query(uri, null, selection, args, null)) {
            while (rows.moveToNext()) {
                StringBuilder row = new StringBuilder(selection == null ? "  event" : "    reminder");
                for (int i = 0; i < rows.getColumnCount(); i++) {
                    row.append(' ').append(rows.getColumnName(i)).append('=').append(rows.getString(i));
                }
                System.out.println(row);
                if (selection == null) {
                    // Column 0 is taken as the event's _id, which is the first column of the
                    // events table. Because reminders pass a selection, the recursion stops after
                    // one level.
                    printRows(CalendarContract.Reminders.CONTENT_URI, "event_id = ?", rows.getString(0));
                }
            }
        }
    }

    private void printNotifications(String heading) {
        System.out.println(heading);
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // Each notification prints as its id, channel, title, text and whether
            // FLAG_ONGOING_EVENT is set.
            System.out.println("  " + posted.getId() + " on \"" + notification.getChannelId() + "\": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
        }
    }
}
