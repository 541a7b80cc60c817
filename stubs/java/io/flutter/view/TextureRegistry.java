// Stand-in for Flutter's TextureRegistry: the camera preview textures, which no renderer here draws.
package io.flutter.view;

public interface TextureRegistry {
}
