package com.alsanex.nova_alarm_plugin_example;

import android.app.Activity;
import android.os.Bundle;

import com.alsanex.nova_alarm_plugin.NovaAlarmPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The host app's activity: attaches the plugin to its engine and to itself, as a Flutter app's
 * plugin registrant does.
 */
public class MainActivity extends Activity {
    public final FlutterEngine engine = new FlutterEngine();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NovaAlarmPlugin plugin = new NovaAlarmPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine));
        plugin.onAttachedToActivity(() -> this);
    }
}
