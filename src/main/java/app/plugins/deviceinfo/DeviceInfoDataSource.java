// SKELETON: replaced by the device-info work
package app.plugins.deviceinfo;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
public class DeviceInfoDataSource implements MethodChannel.MethodCallHandler {
    public DeviceInfoDataSource(ContentResolver contentResolver, PackageManager packageManager) { }
    public void onMethodCall(MethodCall call, MethodChannel.Result result) { result.notImplemented(); }
}
