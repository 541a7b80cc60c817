/*
 * Checks the small platform plugins over their method channels. It covers device info fields, the
 * persisted Crashlytics collection flag, the platform version string, and a not-implemented reply
 * for unknown methods on each channel. Each test starts its own DartSide.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.provider.Settings;

import fm.evermix.flutter.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  static final String CRASHLYTICS = "plugins.flutter.io/firebase_crashlytics";

  @Test
  public void deviceInfo() {
    DartSide dart = DartSide.start();
    // A known Android ID is stored in secure settings so that the plugin's reply can be matched
    // against it.
    Settings.Secure.putString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    Map<?, ?> info = (Map<?, ?>) dart.call("plugins.flutter.io/device_info", "getAndroidDeviceInfo", null).value;
    assertEquals(Build.MODEL, info.get("model"));
    assertEquals("a1b2c3", info.get("androidId"));
    assertEquals(Build.VERSION.SDK_INT, ((Map<?, ?>) info.get("version")).get("sdkInt"));
  }

  /**
   * Both getConstants and setCrashlyticsCollectionEnabled reply with a map, and this reads the
   * isCrashlyticsCollectionEnabled entry from either.
   */
  Object flag(DartSide dart, String method, Object args) {
    return ((Map<?, ?>) dart.call(CRASHLYTICS, method, args).value).get("isCrashlyticsCollectionEnabled");
  }

  @Test
  public void crashCollectionFlagPersists() {
    DartSide dart = DartSide.start();
    // Collection starts out enabled.
    assertEquals(true, flag(dart, "Crashlytics#getConstants", null));
    assertEquals(false, flag(dart, "Crashlytics#setCrashlyticsCollectionEnabled", Map.of("enabled", false)));
    // A separately started DartSide reads false, so the flag outlives the engine that set it.
    assertEquals(false, flag(DartSide.start(), "Crashlytics#getConstants", null));
    assertEquals(true, flag(dart, "Crashlytics#setCrashlyticsCollectionEnabled", Map.of("enabled", true)));
    assertEquals(true, flag(dart, "Crashlytics#getConstants", null));
  }

  @Test
  public void platformVersion() {
    DartSide dart = DartSide.start();
    // Both channels answer with "Android " followed by the build's release string.
    for (String channel : new String[] {"platform_utils", "audio_services"}) {
      assertEquals("Android " + Build.VERSION.RELEASE, dart.call(channel, "getPlatformVersion", null).value);
    }
  }

  @Test
  public void unknownMethodsAreNotImplemented() {
    DartSide dart = DartSide.start();
    for (String channel : new String[] {"plugins.flutter.io/device_info", CRASHLYTICS, "platform_utils", "audio_services"}) {
      assertTrue(channel, dart.call(channel, "unknown", null).notImplemented);
    }
  }
}
