// Stand-in for the sqflite plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package com.tekartik.sqflite;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class SqflitePlugin {
  public static void registerWith(Registrar registrar) {
  }
}
