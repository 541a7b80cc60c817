// Stand-in for Flutter's BinaryMessenger (the engine is not here): messages pass as Java objects,
// as Flutter's standard codec would deliver them, between the Dart side and the plugins' channels.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sets the handler for calls that the Dart side makes on channel; null removes it. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** A call from a plugin to the Dart side on channel; reply may be null. */
  void send(String channel, MethodCall call, MethodChannel.Result reply);
}
