// Stand-in for the mixbox's USB connection as UsbRecorder reads it, whose raw descriptors
// Robolectric leaves null: its USB device descriptor (the mixbox's vendor and product ids, audio
// class given per interface, one configuration).
package host;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class MixboxConnection extends ShadowUsbDeviceConnection {
  @Implementation
  protected byte[] getRawDescriptors() {
    return new byte[] {18, 1, 0x00, 0x02, 0, 0, 0, 64, (byte) (Mixbox.VENDOR_ID & 0xff), (byte) (Mixbox.VENDOR_ID >> 8),
        (byte) (Mixbox.PRODUCT_ID & 0xff), (byte) (Mixbox.PRODUCT_ID >> 8), 0x00, 0x01, 1, 2, 3, 1};
  }
}
