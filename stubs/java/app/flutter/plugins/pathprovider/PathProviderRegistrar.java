// Stand-in for the path_provider plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package app.flutter.plugins.pathprovider;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class PathProviderRegistrar {
  public static void register(Registrar registrar) {
  }
}
