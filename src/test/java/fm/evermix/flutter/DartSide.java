package fm.evermix.flutter;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Plays the Dart side for the tests and the example: starts EvermixActivity, calls the plugins'
 * channels, and keeps every call that a plugin makes back. Waiting lets the main looper run with
 * its clock kept in step with real time, so posted, delayed and polled work happens as on a phone.
 */
public class DartSide implements DartExecutor.DartSide {
  /** A call that a plugin made to the Dart side. */
  public static class Call {
    public final String channel;
    public final String method;
    public final Object arguments;

    Call(String channel, String method, Object arguments) {
      this.channel = channel;
      this.method = method;
      this.arguments = arguments;
    }

    @Override
    public String toString() {
      return channel + " " + method + " " + arguments;
    }
  }

  /** The answer to one call from the Dart side. */
  public static class Reply implements MethodChannel.Result {
    public volatile boolean done;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    public void success(Object result) {
      value = result;
      done = true;
    }

    public void error(String code, String message, Object details) {
      errorCode = code;
      errorMessage = message;
      done = true;
    }

    public void notImplemented() {
      notImplemented = true;
      done = true;
    }

    @Override
    public String toString() {
      if (!done) return "no reply";
      if (notImplemented) return "not implemented";
      if (errorCode != null) return "error " + errorCode + (errorMessage != null ? ": " + errorMessage : "");
      return String.valueOf(value);
    }
  }

  public final EvermixActivity activity;
  public final List<Call> calls = new ArrayList<>();
  public Consumer<Call> onCall;

  public DartSide(EvermixActivity activity) {
    this.activity = activity;
    current = activity;
    activity.getDartExecutor().setDartSide(this);
  }

  public static DartSide start() {
    return new DartSide(Robolectric.buildActivity(EvermixActivity.class).setup().get());
  }

  @Override
  public synchronized void onCall(String channel, MethodCall call, MethodChannel.Result reply) {
    Call c = new Call(channel, call.method, call.arguments);
    calls.add(c);
    if (onCall != null) onCall.accept(c);
    if (reply != null) reply.success(null);
  }

  /** Calls a method on a channel and waits up to 60 s for its reply. */
  public Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    activity.getDartExecutor().callPlatform(channel, new MethodCall(method, arguments), reply);
    waitFor(() -> reply.done, 60000);
    return reply;
  }

  /** Lets the main looper run until the condition holds or the time is up; returns the condition. */
  public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    long last = System.currentTimeMillis();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      }
      long now = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
      grantRequestedPermissions();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return true;
  }

  static EvermixActivity current;
  static ShadowActivity.PermissionsRequest granted;

  /** The person grants the permissions that the app asks for. */
  static void grantRequestedPermissions() {
    ShadowActivity.PermissionsRequest request = current == null ? null : shadowOf(current).getLastRequestedPermission();
    if (request == null || request == granted) return;
    granted = request;
    shadowOf(current.getApplication()).grantPermissions(request.requestedPermissions);
    current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
  }

  /** Lets ms pass on the main looper. */
  public static void pass(long ms) {
    long end = System.currentTimeMillis() + ms;
    waitFor(() -> System.currentTimeMillis() >= end, ms + 1000);
  }

  /** The calls made so far with this method name. */
  public synchronized List<Call> callsOf(String method) {
    List<Call> found = new ArrayList<>();
    for (Call c : calls) if (c.method.equals(method)) found.add(c);
    return found;
  }
}
