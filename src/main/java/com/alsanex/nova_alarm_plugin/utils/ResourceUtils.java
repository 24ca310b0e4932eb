package com.alsanex.nova_alarm_plugin.utils;

import android.content.Context;

/**
 * The host app's own icon and label, read from its ApplicationInfo.
 */
public class ResourceUtils {
    public static int getAppLogoId(Context context) {
        return context.getApplicationInfo().icon;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
