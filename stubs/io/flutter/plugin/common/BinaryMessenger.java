/* Stand-in for the Flutter engine: only the members that the plugin and its host call. */
package io.flutter.plugin.common;

/** Keeps each channel's handler and delivers the Dart side's calls to it. */
public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
