/* Stand-in for the Flutter engine: only the members that the plugin and its host call. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** The host hands this in when the plugin is attached to its activity. */
public interface ActivityPluginBinding {
    Activity getActivity();
}
