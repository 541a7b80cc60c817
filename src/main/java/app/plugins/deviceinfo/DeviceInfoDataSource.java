/*
 * Answers the single "getAndroidDeviceInfo" call with one nested map built fresh on each call. The
 * map holds the Build fields, the ABI arrays turned into lists, an emulator guess, the Android id
 * read through the ContentResolver, and the named system features from the PackageManager. A
 * "version" sub-map holds the Build.VERSION fields. Nothing is cached, so each call reads the
 * values as they are at that moment.
 */
package app.plugins.deviceinfo;

import android.content.ContentResolver;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers "getAndroidDeviceInfo" with the Build fields, the Android id and the system features.
 */
public class DeviceInfoDataSource implements MethodChannel.MethodCallHandler {
  public final ContentResolver contentResolver;
  public final PackageManager packageManager;

  public DeviceInfoDataSource(ContentResolver contentResolver, PackageManager packageManager) {
    this.contentResolver = contentResolver;
    this.packageManager = packageManager;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Any other method name is turned away before any work is done, so the map is only ever built
    // for this one name.
    if (!call.method.equals("getAndroidDeviceInfo")) {
      result.notImplemented();
      return;
    }
    Map<String, Object> build = new HashMap<>();
    build.put("board", Build.BOARD);
    build.put("bootloader", Build.BOOTLOADER);
    build.put("brand", Build.BRAND);
    build.put("device", Build.DEVICE);
    build.put("display", Build.DISPLAY);
    build.put("fingerprint", Build.FINGERPRINT);
    build.put("hardware", Build.HARDWARE);
    build.put("host", Build.HOST);
    build.put("id", Build.ID);
    build.put("manufacturer", Build.MANUFACTURER);
    build.put("model", Build.MODEL);
    build.put("product", Build.PRODUCT);
    // Arrays.asList wraps each ABI array as a list, which the standard codec delivers as a Dart
    // list; a device with no 32-bit ABIs gives an empty list.
    build.put("supported32BitAbis", Arrays.asList(Build.SUPPORTED_32_BIT_ABIS));
    build.put("supported64BitAbis", Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
    build.put("supportedAbis", Arrays.asList(Build.SUPPORTED_ABIS));
    build.put("tags", Build.TAGS);
    build.put("type", Build.TYPE);
    // One matching emulator marker is enough for false. A FINGERPRINT starting with "generic", or
    // HARDWARE "ranchu", gives false; all four tests must miss for true.
    build.put("isPhysicalDevice", !(Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
        || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk")));
    // The id is read on every call, through the resolver passed to the constructor.
    build.put("androidId", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));

    // getSystemAvailableFeatures may give null (an empty list then); a feature without a name is an
    // OpenGL ES version.
    List<String> features = new ArrayList<>();
    FeatureInfo[] available = packageManager.getSystemAvailableFeatures();
    for (int i = 0; available != null && i < available.length; i++) {
      if (available[i].name != null) {
        features.add(available[i].name);
      }
    }
    build.put("systemFeatures", features);

    Map<String, Object> version = new HashMap<>();
    version.put("baseOS", Build.VERSION.BASE_OS);
    version.put("codename", Build.VERSION.CODENAME);
    version.put("incremental", Build.VERSION.INCREMENTAL);
    // PREVIEW_SDK_INT and SDK_INT go over as Integers; the other version fields are Strings.
    version.put("previewSdkInt", Build.VERSION.PREVIEW_SDK_INT);
    version.put("release", Build.VERSION.RELEASE);
    version.put("sdkInt", Build.VERSION.SDK_INT);
    version.put("securityPatch", Build.VERSION.SECURITY_PATCH);
    build.put("version", version);

    result.success(build);
  }
}
