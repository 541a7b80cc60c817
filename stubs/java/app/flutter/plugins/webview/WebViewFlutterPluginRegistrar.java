// Stand-in for the webview_flutter plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package app.flutter.plugins.webview;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class WebViewFlutterPluginRegistrar {
  public static void register(Registrar registrar) {
  }
}
