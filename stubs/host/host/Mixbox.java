// Stand-in for the USB mixbox, which Robolectric leaves out. Plugging it in adds its UsbDevice to
// ShadowUsbManager without permission (the app asks for it, see MixboxPermissionDialog) and its USB
// audio input (4 channels, 44100 or 48000 Hz) to the application's ShadowAudioManager, which tells
// the app's AudioDeviceCallback; unplugging removes both. Each plug gives the input a new id, as a
// phone does. Its connection's raw descriptors are in MixboxConnection, its frames in
// stubs/cpp/mixbox.cpp.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPort;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

public class Mixbox {
  public static final int VENDOR_ID = 0x1234;
  public static final int PRODUCT_ID = 0x5678;
  /** The person's answer when the app asks for USB permission. */
  public static volatile boolean permitted;

  private static UsbDevice device;
  private static AudioDeviceInfo input;
  private static int nextId = 100;

  public static void plugIn(Context context, boolean permitted) {
    context = context.getApplicationContext();
    Mixbox.permitted = permitted;
    device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Maker", "Mixbox", "1.0",
        new UsbConfiguration[0], "SER1", false, true, false, false, false).build(new IUsbSerialReader.Stub() {
          public String getSerial(String packageName) {
            return "SER1";
          }
        });
    shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
    input = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build();
    AudioPort port = ReflectionHelpers.getField(input, "mPort");
    ReflectionHelpers.setField(AudioPort.class, port, "mRole", AudioPort.ROLE_SOURCE);
    ReflectionHelpers.setField(AudioPort.class, port, "mSamplingRates", new int[] {44100, 48000});
    ReflectionHelpers.setField(AudioPort.class, port, "mChannelMasks", new int[0]);
    ReflectionHelpers.setField(AudioPort.class, port, "mChannelIndexMasks", new int[] {0xf});
    ReflectionHelpers.setField(AudioPort.class, port, "mFormats", new int[] {AudioFormat.ENCODING_PCM_16BIT});
    ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", nextId++);
    shadowOf(context.getSystemService(AudioManager.class)).addInputDevice(input, true);
  }

  public static void unplug(Context context) {
    context = context.getApplicationContext();
    shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
    shadowOf(context.getSystemService(AudioManager.class)).removeInputDevice(input, true);
  }
}
