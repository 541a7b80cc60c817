/*
 * Answers calls on the Flutter method channel named audio_services: registerWith creates the
 * channel on the registrar's messenger and installs a new handler, and onMethodCall replies with
 * the Android release string for getPlatformVersion and reports any other method as not
 * implemented.
 */
package fm.evermix.audio_services;

import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class AudioServicesPlugin implements MethodChannel.MethodCallHandler {
    public static final String TAG = "M2MAudioServicesPlugin";

    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "audio_services");
        channel.setMethodCallHandler(new AudioServicesPlugin());
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }
}
