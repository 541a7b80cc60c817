// SKELETON: replaced by the capture work
package fm.evermix.audio_capture;
import io.flutter.plugin.common.PluginRegistry.Registrar;
public class AudioCapturePlugin {
    public static void registerWith(Registrar registrar) { }
    public static void onPause() { }
    public static void onResume() { }
    public static UsbRecorder borrowUsbRecorder(AudioDeviceManager.AudioDeviceManagerClient client) { throw new UnsupportedOperationException(); }
    public static void returnUsbRecorder() { }
    public static boolean deviceHasUSBPermission() { throw new UnsupportedOperationException(); }
}
