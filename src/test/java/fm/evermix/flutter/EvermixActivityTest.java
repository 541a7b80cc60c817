/*
 * Starts EvermixActivity through DartSide and checks three things: that setup alone registered
 * each plugin in KEYS, that a second PluginRegistrant.registerWith leaves the activity marked as
 * registered without throwing, and that a registered plugin answers over its channel. Nothing
 * registers before hasPlugin is checked, so the first registration has to happen inside
 * DartSide.start's setup.
 */
package fm.evermix.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.plugins.PluginRegistrant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EvermixActivityTest {
  /**
   * The keys are the plugins' fully qualified class names, with the registrant's own name first. A
   * plugin added to the registrant but not listed here goes unchecked.
   */
  static final String[] KEYS = {
    "app.plugins.PluginRegistrant",
    "io.flutter.plugins.deviceinfo.DeviceInfoPlugin",
    "io.flutter.plugins.firebaseanalytics.FirebaseAnalyticsPlugin",
    "io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin",
    "io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin",
    "io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin",
    "com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin",
    "com.flutter_webview_plugin.FlutterWebviewPlugin",
    "com.github.rmtmckenzie.nativedeviceorientation.NativeDeviceOrientationPlugin",
    "io.flutter.plugins.packageinfo.PackageInfoPlugin",
    "io.flutter.plugins.pathprovider.PathProviderPlugin",
    "com.baseflow.permissionhandler.PermissionHandlerPlugin",
    "io.flutter.plugins.share.SharePlugin",
    "io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin",
    "com.tekartik.sqflite.SqflitePlugin",
    "io.flutter.plugins.urllauncher.UrlLauncherPlugin",
    "io.flutter.plugins.webviewflutter.WebViewFlutterPlugin",
    "fm.evermix.audio_capture.AudioCapturePlugin",
    "fm.evermix.audio_export.AudioExportPlugin",
    "fm.evermix.audio_file.AudioFilePlugin",
    "fm.evermix.audio_services.AudioServicesPlugin",
    "xyz.luan.audioplayers.AudioplayersPlugin",
    "fm.evermix.file_uploader.FileUploaderPlugin",
    "fm.evermix.live_streaming.LiveStreamingPlugin",
    "fm.evermix.platform_utils.PlatformUtilsPlugin",
  };

  @Test
  public void startRegistersEveryPluginOnce() {
    DartSide dart = DartSide.start();
    // The key is the assertion message, so a failure names the plugin that is missing.
    for (String key : KEYS) assertTrue(key, dart.activity.hasPlugin(key));
    // The registry refuses a key twice, so a second registration that registered anything throws.
    PluginRegistrant.registerWith(dart.activity);
    assertTrue(PluginRegistrant.alreadyRegistered(dart.activity));
    // call lets the main looper run for up to 60 s. An error or not-implemented reply leaves value
    // null, so the assertion fails rather than hangs.
    assertEquals("Android 15", dart.call("audio_services", "getPlatformVersion", null).value);
  }
}
