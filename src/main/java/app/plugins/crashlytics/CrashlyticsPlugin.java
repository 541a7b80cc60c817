// SKELETON: replaced by the device-info work
package app.plugins.crashlytics;
import b.d.c.c_2;
import io.flutter.plugin.common.PluginRegistry.Registrar;
public class CrashlyticsPlugin {
    public static void register(Registrar registrar) { }
    public static boolean isCollectionEnabled(CrashlyticsPlugin plugin, c_2 app) { throw new UnsupportedOperationException(); }
}
