// Stand-in for the flutter_webview_plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package com.flutter_webview_plugin;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class FlutterWebviewPlugin {
  public static void registerWith(Registrar registrar) {
  }
}
