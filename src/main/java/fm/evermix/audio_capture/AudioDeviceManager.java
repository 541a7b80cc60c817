// SKELETON: replaced by the capture work
package fm.evermix.audio_capture;
import android.media.AudioDeviceInfo;
import android.hardware.usb.UsbDevice;
import java.util.Vector;
public class AudioDeviceManager {
    public interface AudioDeviceManagerClient {
        void deviceAttached(Vector<AudioDeviceInfo> devices);
        void usbPermissionGranted();
        void deviceLost(Vector<AudioDeviceInfo> devices);
    }
    public boolean hasUsbAudioDevice() { throw new UnsupportedOperationException(); }
    public boolean deviceHasUSBPermission() { throw new UnsupportedOperationException(); }
    public Vector<AudioDeviceInfo> getUsbAudioDevices() { throw new UnsupportedOperationException(); }
    public Vector<UsbDevice> getUsbDevices() { throw new UnsupportedOperationException(); }
    public int getDeviceChannelCount() { throw new UnsupportedOperationException(); }
}
