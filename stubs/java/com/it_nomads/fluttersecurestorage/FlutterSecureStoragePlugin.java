// Stand-in for the flutter_secure_storage plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package com.it_nomads.fluttersecurestorage;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class FlutterSecureStoragePlugin {
  public static void registerWith(Registrar registrar) {
  }
}
