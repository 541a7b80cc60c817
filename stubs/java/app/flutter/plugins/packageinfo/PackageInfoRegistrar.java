// Stand-in for the package_info plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package app.flutter.plugins.packageinfo;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class PackageInfoRegistrar {
  public static void register(Registrar registrar) {
  }
}
