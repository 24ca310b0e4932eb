/*
 * Flutter plugin that exposes alarm, calendar-reminder and notification actions over the method
 * channel "nova_alarm_plugin". Each call is dispatched by name to this class's helpers or to
 * AlarmUtils and CalendarReminderUtils. Every action uses the static Activity in appContext, so
 * the plugin must be attached to an activity first. The notification actions draw nothing here;
 * they pack a title, content and type into intents and start KeepAliveService, which posts the
 * notifications.
 */
package com.alsanex.nova_alarm_plugin;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;

import com.alsanex.nova_alarm_plugin.alarm.AlarmUtils;
import com.alsanex.nova_alarm_plugin.calendar.CalendarReminderUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class NovaAlarmPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Released in onDetachedFromEngine.
     */
    private MediaPlayer player = new MediaPlayer();
    /**
     * Static, because registerWith registers a fresh instance. It is set by registerWith or
     * onAttachedToActivity and is null before either runs and after onDetachedFromActivity.
     */
    private static Activity appContext;
    /**
     * Plugin registration.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Same channel name as the v1 path in registerWith, so Dart callers work with either
        // embedding.
        final MethodChannel channel = new MethodChannel(flutterPluginBinding.getFlutterEngine().getDartExecutor(), "nova_alarm_plugin");
        channel.setMethodCallHandler(this);
    }
    // Registration for the v1 plugin embedding.
    public static void registerWith(PluginRegistry.Registrar registrar) {
        appContext = registrar.activity();
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "nova_alarm_plugin");
        channel.setMethodCallHandler(new NovaAlarmPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The calendar cases and setClock hand result on to their utilities.
        switch (call.method) {
            case "initClockService": // 初始化时钟服务
                initClockService(call);
                // Replies true once the intents are sent; startService does not wait for the
                // service to post anything.
                result.success(true);
                break;
            case "requestCalendarPermission": // 申请创建日历权限
                // Replies null without waiting for the user's answer to any permission prompt.
                CalendarReminderUtils.checkCalendarPermission(appContext);
                result.success(null);
                break;
            case "insertCalenderEvent": // 创建日历事件
                CalendarReminderUtils.addCalendarEvent(appContext, call, result);
                break;
            case "deleteCalendarEvent": // 删除事件
                CalendarReminderUtils.deleteCalendarEvent(appContext, call, result);
                break;
            case "showAndroidNotification": // 开启通知
                startClockNotification(call);
                result.success(true);
                break;
            case "setClock": // 创建时钟
                AlarmUtils.addClock(appContext, call,  result);
                break;
            case "cancelAllClock": // 取消所有时钟
                AlarmUtils.closeClock(appContext);
                result.success(true);
                break;
            default:
                // Unknown method names are reported back as not implemented rather than failing
                // silently.
                result.notImplemented();
                return;

        }
    }
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        player.release();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        appContext = binding.getActivity();
    }

    /**
     * appContext keeps the old activity here until onReattachedToActivityForConfigChanges replaces
     * it.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        appContext = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        appContext = null;
    }
    private void initClockService(MethodCall call) {
        // The first start has no extras, so onStartCommand only makes sure the service is running;
        // the second intent, with type 0, posts the ongoing notification.
        Intent startIntent = new Intent(appContext, KeepAliveService.class);
        appContext.startService(startIntent);
        Intent serviceIntent = new Intent(appContext, KeepAliveService.class);
        String title = call.argument("title");
        String content = call.argument("content");
        serviceIntent.putExtra("type", 0);
        serviceIntent.putExtra("title", title);
        serviceIntent.putExtra("content", content);
        appContext.startService(serviceIntent);
    }

    private void startClockNotification (MethodCall call) {
        String title = call.argument("title");
        String content = call.argument("content");
        // Reads the key "nofityId" as spelled; an absent key gives 0. A value that is present must
        // arrive as an Integer for the unboxing to succeed.
        int notifyId = call.argument("nofityId") != null ? call.argument("nofityId") : 0;
        Intent serviceIntent = new Intent(appContext, KeepAliveService.class);
        serviceIntent.putExtra("type", 1);
        serviceIntent.putExtra("title", title);
        serviceIntent.putExtra("content", content);
        serviceIntent.putExtra("notifyId", notifyId);
        appContext.startService(serviceIntent);
    }

}
