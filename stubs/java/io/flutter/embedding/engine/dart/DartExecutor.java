// Stand-in for Flutter's DartExecutor, the messenger between the Dart side and the plugins (the
// Flutter engine and the Dart code are not here). The Dart side is whoever sets a DartSide: it
// receives every call that a plugin makes, and makes its own calls through callPlatform.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
  public interface DartSide {
    void onCall(String channel, MethodCall call, MethodChannel.Result reply);
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private DartSide dartSide;

  public void setDartSide(DartSide dartSide) {
    this.dartSide = dartSide;
  }

  @Override
  public synchronized void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result reply) {
    if (dartSide != null) {
      dartSide.onCall(channel, call, reply);
    } else if (reply != null) {
      reply.notImplemented();
    }
  }

  /** A call from the Dart side: a channel with no handler answers not implemented. */
  public void callPlatform(String channel, MethodCall call, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler;
    synchronized (this) {
      handler = handlers.get(channel);
    }
    if (handler == null) {
      reply.notImplemented();
    } else {
      handler.onMethodCall(call, reply);
    }
  }
}
