// Stand-in for Flutter's PluginRegistry of the v1 embedding, with its Registrar.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

import io.flutter.view.TextureRegistry;

/**
 * Declares fewer members than Flutter's, whose Registrar also offers view and activity-result
 * listeners.
 */
public interface PluginRegistry {
  Registrar registrarFor(String pluginKey);

  boolean hasPlugin(String pluginKey);

  interface Registrar {
    Activity activity();

    Context context();

    BinaryMessenger messenger();

    TextureRegistry textures();

    Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
  }

  interface RequestPermissionsResultListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
  }
}
