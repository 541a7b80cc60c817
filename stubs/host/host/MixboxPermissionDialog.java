// Stand-in for the phone's USB permission dialog, which Robolectric leaves out: requestPermission
// asks the person, who answers at once as Mixbox.permitted says; a grant is kept by
// ShadowUsbManager, and the answer goes to the app's PendingIntent with the device and
// EXTRA_PERMISSION_GRANTED, as UsbManager sends it (delivered by the main looper).
package host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class MixboxPermissionDialog extends ShadowUsbManager {
  @Implementation
  protected void requestPermission(UsbDevice device, PendingIntent pi) {
    if (Mixbox.permitted) grantPermission(device);
    Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, Mixbox.permitted);
    try {
      pi.send(RuntimeEnvironment.getApplication(), 0, answer);
    } catch (PendingIntent.CanceledException e) {
      throw new IllegalStateException(e);
    }
  }
}
