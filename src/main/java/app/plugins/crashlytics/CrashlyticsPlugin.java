package app.plugins.crashlytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.Registrar;

/**
 * Answers the crash-collection flag over the "plugins.flutter.io/firebase_crashlytics" method
 * channel. The flag is kept in shared preferences, so it outlives the plugin; until it is first
 * set, collection is on.
 */
public class CrashlyticsPlugin implements MethodChannel.MethodCallHandler {
  public static final String PREFERENCES = "com.google.firebase.crashlytics";
  public static final String KEY = "firebase_crashlytics_collection_enabled";

  public final Context context;

  public CrashlyticsPlugin(Context context) {
    this.context = context;
  }

  public static void register(Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "plugins.flutter.io/firebase_crashlytics");
    channel.setMethodCallHandler(new CrashlyticsPlugin(registrar.context()));
  }

  /**
   * The flag for the given Firebase app; the stand-in's one app shares the plugin's preferences.
   */
  public static boolean isCollectionEnabled(CrashlyticsPlugin plugin, FirebaseApp app) {
    return plugin.preferences().getBoolean(KEY, true);
  }

  public SharedPreferences preferences() {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "Crashlytics#getConstants":
        result.success(new CrashlyticsCollectionMap(this));
        break;

      case "Crashlytics#setCrashlyticsCollectionEnabled":
        preferences().edit().putBoolean(KEY, call.<Boolean>argument("enabled")).apply();
        result.success(new CrashlyticsCollectionMapAlt(this));
        break;

      default:
        result.notImplemented();
        break;
    }
  }
}
