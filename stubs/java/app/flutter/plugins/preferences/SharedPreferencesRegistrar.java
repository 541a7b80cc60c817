// Stand-in for the shared_preferences plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package app.flutter.plugins.preferences;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class SharedPreferencesRegistrar {
  public static void register(Registrar registrar) {
  }
}
