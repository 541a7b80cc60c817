/*
 * Opens the "plugins.flutter.io/device_info" method channel on a registrar's messenger and routes
 * its calls to a DeviceInfoDataSource. That data source reads from the context's content resolver
 * and package manager.
 */
package app.plugins.deviceinfo;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry.Registrar;

public class DeviceInfoPluginRegistrar {

  /**
   * Plugin registration.
   */
  
  public static void register(final Registrar registrar) {
    final DeviceInfoPluginRegistrar plugin = new DeviceInfoPluginRegistrar();
    plugin.setupChannel(registrar.messenger(), registrar.context());
  }

  /**
   * Null until setupChannel runs, and replaced by each further call.
   */
  public MethodChannel channel;


  public final void setupChannel(BinaryMessenger messenger, Context context) {
    channel = new MethodChannel(messenger, "plugins.flutter.io/device_info");
    DeviceInfoDataSource dataSource = new DeviceInfoDataSource(context.getContentResolver(), context.getPackageManager());
    channel.setMethodCallHandler(dataSource);
  }
}
