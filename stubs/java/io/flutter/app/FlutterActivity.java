// Stand-in for Flutter's FlutterActivity of the v1 embedding: an Activity that is the PluginRegistry
// and owns the messenger to the Dart side (the engine that runs the Dart code is not here).
package io.flutter.app;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as the plugin registry: each key can be claimed only once, its Registrar gives the shared
 * DartExecutor as messenger, and permission results go to listeners in order until one returns
 * true, else to Activity.
 */
public class FlutterActivity extends Activity implements PluginRegistry {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final TextureRegistry textures = new TextureRegistry() {};
  private final Set<String> pluginKeys = new HashSet<>();
  private final List<RequestPermissionsResultListener> permissionListeners = new ArrayList<>();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  @Override
  public boolean hasPlugin(String pluginKey) {
    return pluginKeys.contains(pluginKey);
  }

  @Override
  public Registrar registrarFor(String pluginKey) {
    if (!pluginKeys.add(pluginKey)) {
      throw new IllegalStateException("Plugin key " + pluginKey + " is already in use");
    }
    return new Registrar() {
      public Activity activity() {
        return FlutterActivity.this;
      }

      public Context context() {
        return getApplicationContext();
      }

      public BinaryMessenger messenger() {
        return dartExecutor;
      }

      public TextureRegistry textures() {
        return textures;
      }

      public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
        return this;
      }
    };
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    for (RequestPermissionsResultListener listener : new ArrayList<>(permissionListeners)) {
      if (listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
        return;
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }
}
