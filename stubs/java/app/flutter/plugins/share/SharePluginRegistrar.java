// Stand-in for the share plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package app.flutter.plugins.share;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class SharePluginRegistrar {
  public static void register(Registrar registrar) {
  }
}
