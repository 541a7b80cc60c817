// Stand-in for the native_device_orientation plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package com.github.rmtmckenzie.nativedeviceorientation;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class NativeDeviceOrientationPlugin {
  public static void registerWith(Registrar registrar) {
  }
}
