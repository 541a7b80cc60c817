/*
 * Registers every listed Flutter plugin with a PluginRegistry, at most once per registry.
 * alreadyRegistered uses this class's canonical name as a marker key: it checks for the key, and
 * if it is absent, claims it. registerWith calls that check first and returns early on a repeat.
 * Otherwise it asks the registry for one registrar per plugin key and passes it to that plugin's
 * static register or registerWith method. Plugins are registered in the order they are listed.
 */
package app.plugins;

import app.flutter.plugins.analytics.FirebaseAnalyticsRegistrar;
import app.plugins.deviceinfo.DeviceInfoPluginRegistrar;
import app.flutter.plugins.firebase.core.FirebaseCoreRegistrar;
import app.plugins.crashlytics.CrashlyticsPlugin;
import app.flutter.plugins.firebase.remoteconfig.FirebaseRemoteConfigRegistrar;
import app.flutter.plugins.packageinfo.PackageInfoRegistrar;
import app.flutter.plugins.pathprovider.PathProviderRegistrar;
import app.flutter.plugins.preferences.SharedPreferencesRegistrar;
import app.flutter.plugins.share.SharePluginRegistrar;
import app.flutter.plugins.urllauncher.UrlLauncherRegistrar;
import app.flutter.plugins.webview.WebViewFlutterPluginRegistrar;

import io.flutter.plugin.common.PluginRegistry;

public final class PluginRegistrant {
  /**
   * Returns true if the marker key is already held in this registry. Otherwise it claims the key
   * and returns false, so only the first call on a given registry ever sees false.
   */
  public static boolean alreadyRegistered(PluginRegistry registry) {
    // The key is the fully qualified name of this class, "app.plugins.PluginRegistrant", so it
    // cannot clash with any plugin key used below.
    final String key = PluginRegistrant.class.getCanonicalName();
    if (registry.hasPlugin(key)) {
      return true;
    }

    // The returned registrar is discarded; requesting it is what records the key, so the next
    // hasPlugin check on this registry returns true.
    registry.registrarFor(key);

    return false;
  }

  public static void registerWith(PluginRegistry registry) {
    // This call ensures that a given registry is only ever registered against once.
    if (alreadyRegistered(registry)) {
      return;
    }

    // The keys passed to registrarFor are fixed strings and need not match the class doing the
    // registering. Here an app-local registrar is registered under a key in the io.flutter.plugins
    // namespace.
    DeviceInfoPluginRegistrar.register(registry.registrarFor("io.flutter.plugins.deviceinfo.DeviceInfoPlugin"));
    FirebaseAnalyticsRegistrar.register(registry.registrarFor("io.flutter.plugins.firebaseanalytics.FirebaseAnalyticsPlugin"));
    FirebaseCoreRegistrar.register(registry.registrarFor("io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin"));
    CrashlyticsPlugin.register(registry.registrarFor("io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin"));
    FirebaseRemoteConfigRegistrar.register(registry.registrarFor("io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin"));
    // Plugins outside this project's imports are named by fully qualified class, and for these the
    // registrar key equals that class name.
    com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin.registerWith(registry.registrarFor("com.it_nomads.fluttersecurestorage.FlutterSecureStoragePlugin"));
    com.flutter_webview_plugin.FlutterWebviewPlugin.registerWith(registry.registrarFor("com.flutter_webview_plugin.FlutterWebviewPlugin"));
    com.github.rmtmckenzie.nativedeviceorientation.NativeDeviceOrientationPlugin.registerWith(registry.registrarFor("com.github.rmtmckenzie.nativedeviceorientation.NativeDeviceOrientationPlugin"));
    PackageInfoRegistrar.register(registry.registrarFor("io.flutter.plugins.packageinfo.PackageInfoPlugin"));
    PathProviderRegistrar.register(registry.registrarFor("io.flutter.plugins.pathprovider.PathProviderPlugin"));
    com.baseflow.permissionhandler.PermissionHandlerPlugin.registerWith(registry.registrarFor("com.baseflow.permissionhandler.PermissionHandlerPlugin"));
    SharePluginRegistrar.register(registry.registrarFor("io.flutter.plugins.share.SharePlugin"));
    SharedPreferencesRegistrar.register(registry.registrarFor("io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin"));
    com.tekartik.sqflite.SqflitePlugin.registerWith(registry.registrarFor("com.tekartik.sqflite.SqflitePlugin"));
    UrlLauncherRegistrar.register(registry.registrarFor("io.flutter.plugins.urllauncher.UrlLauncherPlugin"));
    WebViewFlutterPluginRegistrar.register(registry.registrarFor("io.flutter.plugins.webviewflutter.WebViewFlutterPlugin"));
    fm.evermix.audio_capture.AudioCapturePlugin.registerWith(registry.registrarFor("fm.evermix.audio_capture.AudioCapturePlugin"));
    fm.evermix.audio_export.AudioExportPlugin.registerWith(registry.registrarFor("fm.evermix.audio_export.AudioExportPlugin"));
    fm.evermix.audio_file.AudioFilePlugin.registerWith(registry.registrarFor("fm.evermix.audio_file.AudioFilePlugin"));
    fm.evermix.audio_services.AudioServicesPlugin.registerWith(registry.registrarFor("fm.evermix.audio_services.AudioServicesPlugin"));
    xyz.luan.audioplayers.AudioplayersPlugin.registerWith(registry.registrarFor("xyz.luan.audioplayers.AudioplayersPlugin"));
    fm.evermix.file_uploader.FileUploaderPlugin.registerWith(registry.registrarFor("fm.evermix.file_uploader.FileUploaderPlugin"));
    fm.evermix.live_streaming.LiveStreamingPlugin.registerWith(registry.registrarFor("fm.evermix.live_streaming.LiveStreamingPlugin"));
    fm.evermix.platform_utils.PlatformUtilsPlugin.registerWith(registry.registrarFor("fm.evermix.platform_utils.PlatformUtilsPlugin"));
  }
}
