// Stand-in for the Firebase Remote Config plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package app.flutter.plugins.firebase.remoteconfig;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class FirebaseRemoteConfigRegistrar {
  public static void register(Registrar registrar) {
  }
}
