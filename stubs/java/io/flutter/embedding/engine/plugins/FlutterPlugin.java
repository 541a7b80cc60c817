// Stand-in for Flutter's FlutterPlugin of the v2 embedding: the engine binding that it hands to a plugin.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
  class FlutterPluginBinding {
    private final BinaryMessenger binaryMessenger;
    private final TextureRegistry textureRegistry;

    public FlutterPluginBinding(BinaryMessenger binaryMessenger, TextureRegistry textureRegistry) {
      this.binaryMessenger = binaryMessenger;
      this.textureRegistry = textureRegistry;
    }

    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }

    public TextureRegistry getTextureRegistry() {
      return textureRegistry;
    }
  }
}
