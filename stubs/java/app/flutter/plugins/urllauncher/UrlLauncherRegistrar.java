// Stand-in for the url_launcher plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package app.flutter.plugins.urllauncher;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class UrlLauncherRegistrar {
  public static void register(Registrar registrar) {
  }
}
