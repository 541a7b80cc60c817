// SKELETON: replaced by the device-info work
package fm.evermix.platform_utils;
import io.flutter.plugin.common.PluginRegistry.Registrar;
public class PlatformUtilsPlugin {
    public static void registerWith(Registrar registrar) { }
}
