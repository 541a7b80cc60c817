// Stand-in for the permission_handler plugin, whose code is not part of this project and whose channel nothing
// here calls: only its registration entry, which registers nothing.
package com.baseflow.permissionhandler;

import io.flutter.plugin.common.PluginRegistry.Registrar;

public final class PermissionHandlerPlugin {
  public static void registerWith(Registrar registrar) {
  }
}
