/*
 * Adds calendar events carrying one alert reminder, and deletes events by id. Both operations
 * first require READ_CALENDAR and WRITE_CALENDAR to be granted. checkCalendarPermission only
 * starts the request and does not wait for the answer. Adding first finds a calendar id, taking
 * the first row or else creating a local calendar, then inserts the event, then a reminder
 * pointing at the new event's id. Each failure answers the result with an error and returns, so
 * the caller gets exactly one reply.
 */
package com.alsanex.nova_alarm_plugin.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.TimeZone;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Events with a reminder in the device's calendar (CalendarContract).
 */
public class CalendarReminderUtils {
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static final String ACCOUNT_NAME = "nova_alarm_plugin";

    /** Asks for both calendar permissions when either is not granted. */
    public static void checkCalendarPermission(Activity activity) {
        if (!hasPermissions(activity)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Arguments: "title", "content", "startTime" and "endTime" (milliseconds since the epoch) and
     * "remindMinutes" (before the start, 0 when absent). Replies the new event's id.
     */
    public static void addCalendarEvent(Activity activity, MethodCall call, MethodChannel.Result result) {
        if (!hasPermissions(activity)) {
            result.error("PERMISSION_DENIED", "calendar permissions are not granted", null);
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        long calendarId = calendarId(resolver);
        // calendarId returns -1 only when the local calendar could not be inserted; real row ids
        // are never negative.
        if (calendarId < 0) {
            result.error("INSERT_FAILED", "no calendar could be added", null);
            return;
        }
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, (String) call.argument("title"));
        event.put(CalendarContract.Events.DESCRIPTION, (String) call.argument("content"));
        // startTime and endTime must be present, since longValue on a missing one throws
        // NullPointerException. Integer and Long both pass through Number.
        event.put(CalendarContract.Events.DTSTART, ((Number) call.argument("startTime")).longValue());
        event.put(CalendarContract.Events.DTEND, ((Number) call.argument("endTime")).longValue());
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            result.error("INSERT_FAILED", "the event was not added", null);
            return;
        }
        long eventId = ContentUris.parseId(eventUri);
        Number remindMinutes = call.argument("remindMinutes");
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        // Minutes are counted back from DTSTART. For example, 30 with a start of 1900000000000
        // alerts at 1900000000000 − 30·60000 = 1899998200000.
        reminder.put(CalendarContract.Reminders.MINUTES, remindMinutes != null ? remindMinutes.intValue() : 0);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        if (resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null) {
            // By this point the event row is already stored, so this error reply leaves an event
            // with no reminder behind.
            result.error("INSERT_FAILED", "the reminder was not added", null);
            return;
        }
        result.success(eventId);
    }

    /** Argument "eventId". Replies true when an event was deleted, false when none had that id. */
    public static void deleteCalendarEvent(Activity activity, MethodCall call, MethodChannel.Result result) {
        if (!hasPermissions(activity)) {
            result.error("PERMISSION_DENIED", "calendar permissions are not granted", null);
            return;
        }
        // Accepts an int or a long from the Dart side. A missing eventId throws
        // NullPointerException.
        long eventId = ((Number) call.argument("eventId")).longValue();
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        result.success(activity.getContentResolver().delete(uri, null, null) > 0);
    }

    private static boolean hasPermissions(Activity activity) {
        for (String permission : PERMISSIONS) {
            // Returns at the first missing permission, so both must be granted for a true result.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The first calendar's id; adds a local calendar when there is none, -1 when that fails. */
    private static long calendarId(ContentResolver resolver) {
        // Only _ID is projected, so column 0 is the id. With no sort order, "first" means whatever
        // row the provider returns first.
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            // A null cursor is treated like an empty one, and the code falls through to creating a
            // calendar.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        // The Android calendar provider lets only a sync adapter add calendars, so the URI
        // declares the caller as one, with the local account name and type.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri calendarUri = resolver.insert(uri, calendar);
        return calendarUri == null ? -1 : ContentUris.parseId(calendarUri);
    }
}
