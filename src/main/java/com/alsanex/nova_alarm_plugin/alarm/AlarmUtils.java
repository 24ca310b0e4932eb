package com.alsanex.nova_alarm_plugin.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alsanex.nova_alarm_plugin.KeepAliveService;

import java.util.HashSet;
import java.util.Set;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Alarm clocks that, when they ring, have KeepAliveService post an ordinary notification (type 1)
 * under the clock's id. The ids set are kept in SharedPreferences so that closeClock finds them.
 */
public class AlarmUtils {
    private static final String PREFS = "nova_alarm_plugin";
    private static final String CLOCK_IDS = "clockIds";

    /**
     * Arguments: "id", "title", "content" and "time" (milliseconds since the epoch). Setting an
     * id again replaces that clock.
     */
    public static void addClock(Activity activity, MethodCall call, MethodChannel.Result result) {
        Number time = call.argument("time");
        if (time == null) {
            result.error("NO_TIME", "setClock needs a time", null);
            return;
        }
        int id = call.argument("id") != null ? ((Number) call.argument("id")).intValue() : 0;
        Intent intent = new Intent(activity, KeepAliveService.class);
        intent.putExtra("type", 1);
        intent.putExtra("title", (String) call.argument("title"));
        intent.putExtra("content", (String) call.argument("content"));
        intent.putExtra("notifyId", id);
        PendingIntent operation = PendingIntent.getService(activity, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time.longValue(), null), operation);
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(prefs.getStringSet(CLOCK_IDS, new HashSet<>()));
        ids.add(String.valueOf(id));
        prefs.edit().putStringSet(CLOCK_IDS, ids).apply();
        result.success(true);
    }

    /** Cancels every clock that addClock set and forgets them. */
    public static void closeClock(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (String id : prefs.getStringSet(CLOCK_IDS, new HashSet<>())) {
            Intent intent = new Intent(activity, KeepAliveService.class);
            alarmManager.cancel(PendingIntent.getService(activity, Integer.parseInt(id), intent,
                    PendingIntent.FLAG_IMMUTABLE));
        }
        prefs.edit().remove(CLOCK_IDS).apply();
    }
}
