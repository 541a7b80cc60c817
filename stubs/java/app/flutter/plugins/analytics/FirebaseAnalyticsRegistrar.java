// Stand-in for the Firebase Analytics plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package app.flutter.plugins.analytics;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class FirebaseAnalyticsRegistrar {
  public static void register(Registrar registrar) {
  }
}
