package fm.evermix.platform_utils;

import fm.evermix.audio_services.AudioServicesPlugin;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * The plugin template's getPlatformVersion, answered as AudioServicesPlugin does, on its own channel.
 */
public class PlatformUtilsPlugin extends AudioServicesPlugin {

    public static void registerWith(PluginRegistry.Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "platform_utils");
        channel.setMethodCallHandler(new PlatformUtilsPlugin());
    }
}
