/* Stand-in for the Flutter engine: only the members that the plugin and its host call. */
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
    /** What a v1 embedding hands to a plugin's registerWith. */
    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();
    }
}
