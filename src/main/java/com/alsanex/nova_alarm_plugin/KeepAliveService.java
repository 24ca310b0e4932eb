/*
 * Android service that posts notifications on request from intents: onStartCommand reads an int
 * "type" extra and sends 0 to a persistent ongoing notification under the fixed NOTICE_ID and 1 to
 * an alert notification under a caller-chosen id. Both paths look up the host app's activity by
 * reflection, as the package name plus ".MainActivity", build a back stack for it and make that
 * the tap target. The service returns START_STICKY. On destroy it cancels the ongoing notification
 * and starts itself again with an intent that has no extras, which onStartCommand ignores.
 */
package com.alsanex.nova_alarm_plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alsanex.nova_alarm_plugin.utils.ResourceUtils;

public class KeepAliveService extends Service {
    /**
     * Fixed id for the type-0 notification, which onDestroy cancels; a type-1 notification sent
     * with notifyId 100 would land in the same slot and replace it.
     */
    public static final int NOTICE_ID = 100;
    private static final String TAG = "DaemonService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "KeepAliveService onCreate");
    }

    /**
     * Posts an ongoing notification on channel "default" under NOTICE_ID, so each call replaces
     * the last one. When "title" is absent, the app name is shown instead.
     */
    private void showForwardService(Intent intent) {
        try {
            String className = getPackageName() + ".MainActivity";
            // Throws ClassNotFoundException when the host app has no MainActivity in its root
            // package; the catch below then only prints the trace, and nothing is posted.
            Class cls = Class.forName(className);
            Intent activityIntent = new Intent(this, cls);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from API 26; creating a channel whose id already exists does not
            // throw, so this runs again on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "default";
                String CHANNEL_NAME = "默认通知";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);

            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Puts the parent chain declared for the activity in the manifest ahead of it, so Back
            // from the opened activity walks that chain.
            stackBuilder.addParentStack(cls);
            stackBuilder.addNextIntent(activityIntent);
            // Both paths use request code 0 and the same target activity, so they share one
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes it on each build.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            // A missing key yields null; a null content leaves the text line empty.
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");
            Notification notification = new NotificationCompat.Builder(this, "default")
                    .setSmallIcon(ResourceUtils.getAppLogoId(this))
                    .setContentTitle(title != null ? title : ResourceUtils.getAppName(this))
                    .setContentText(content)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(resultPendingIntent)
                    .build();
            notificationManager.notify(NOTICE_ID, notification);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        if (intent == null || intent.getExtras() == null) return START_STICKY;
        // A missing "type" counts as 1, the plain notification. Any value other than 0 or 1 posts
        // nothing, but the method still returns START_STICKY.
        int type = intent.getIntExtra("type", 1);
        switch (type) {
            case 0: // 前动服务
                this.showForwardService(intent);
                break;
            case 1: // 普通通知
                this.showNotification(intent);
                break;
        }
        return START_STICKY;
    }

    private void showNotification(Intent intent) {
        if (intent.getExtras() == null) return;
        String title = intent.getExtras().getString("title");
        String content = intent.getExtras().getString("content");
        // getInt yields 0 when "notifyId" is absent, so calls without an id keep replacing one
        // another's notification.
        int notifyId = intent.getExtras().getInt("notifyId");
        Log.d(TAG, "KeepAliveService onCreate");
        try {
            String className = getPackageName() + ".MainActivity";
            Class cls = Class.forName(className);
            Intent activityIntent = new Intent(this, cls);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "alert";
                String CHANNEL_NAME = "重要通知";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(cls);
            stackBuilder.addNextIntent(activityIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            // From API 26 the "alert" channel's settings govern the defaults instead.
            Notification notification = new NotificationCompat.Builder(this, "alert")
                    .setSmallIcon(ResourceUtils.getAppLogoId(this))
                    .setContentTitle(title)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(false)
                    .setContentText(content)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(resultPendingIntent)
                    .build();
            // Distinct ids stack as separate notifications; a repeated id replaces the earlier
            // one.
            notificationManager.notify(notifyId, notification);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so callers reach this service only through startService intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes only the type-0 notification; notifications posted under other ids stay on
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTICE_ID);
        }
        Log.d(TAG, "DaemonService---->onDestroy，前台service被杀死");
        // The restart intent carries no extras, so onStartCommand returns at once and the service
        // runs again without posting anything.
        Intent intent = new Intent(getApplicationContext(), KeepAliveService.class);
        startService(intent);
    }
}
