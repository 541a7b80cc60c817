/*
 * Links two system services. AudioManager's device callback supplies audio devices, which
 * usbInputs narrows to USB sources, while UsbManager's device list supplies the USB device whose
 * permission is checked and requested. An arrival with USB inputs first requests permission if the
 * first USB device lacks it, then reports deviceAttached. The answer comes later through the
 * broadcast receiver, and only a grant reaches the client. No event flows until startListening is
 * called.
 */
package fm.evermix.audio_capture;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import java.util.Vector;

/**
 * Finds the USB audio inputs (AudioManager) and the USB devices (UsbManager), asks for USB
 * permission when a USB audio input arrives without it, and tells its client about arrivals,
 * losses and granted permission.
 */
public class AudioDeviceManager {
    public static final String TAG = "M2mAudioDeviceManager";
    /**
     * The same action string is used by the receiver's filter and the permission request's intent,
     * which is what routes the answer back here.
     */
    public static final String ACTION_USB_PERMISSION = "fm.evermix.USB_PERMISSION";

    public interface AudioDeviceManagerClient {
        void deviceAttached(Vector<AudioDeviceInfo> devices);
        void usbPermissionGranted();
        void deviceLost(Vector<AudioDeviceInfo> devices);
    }

    public Context mContext;
    public AudioManager mAudioManager;
    public UsbManager mUsbManager;
    public AudioDeviceManagerClient mClient;

    public BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as denied, and a denial is only logged; the client hears
            // nothing.
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Log.i(TAG, "USB permission granted " + granted);
            if (granted) {
                mClient.usbPermissionGranted();
            }
        }
    };

    public AudioDeviceCallback mAudioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            Vector<AudioDeviceInfo> devices = usbInputs(addedDevices);
            Log.i(TAG, "USB audio inputs added " + devices.size());
            // Additions with no USB input among them, such as a wired headset alone, are ignored
            // entirely.
            if (devices.size() > 0) {
                // The request is only started here, so the client gets deviceAttached while the
                // permission answer may still be pending, and deviceHasUSBPermission is false at
                // that point.
                if (!deviceHasUSBPermission()) {
                    requestUsbPermission();
                }
                mClient.deviceAttached(devices);
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            Vector<AudioDeviceInfo> devices = usbInputs(removedDevices);
            Log.i(TAG, "USB audio inputs removed " + devices.size());
            if (devices.size() > 0) {
                // Removals are narrowed the same way, so the client only hears of lost USB inputs.
                mClient.deviceLost(devices);
            }
        }
    };

    public AudioDeviceManager(Context context, AudioDeviceManagerClient client) {
        mContext = context;
        mClient = client;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Starts listening; the devices already present are reported as added, before this returns.
     */
    public void startListening() {
        // The receiver is not exported, which is why the request's intent is tied to this package
        // with setPackage.
        mContext.registerReceiver(mUsbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        // With a null handler the callbacks run on the main looper.
        mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);
    }

    /**
     * Asks for permission on the first USB device; the answer comes to mUsbPermissionReceiver.
     */
    public void requestUsbPermission() {
        Vector<UsbDevice> usbDevices = getUsbDevices();
        if (usbDevices.size() > 0) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            // FLAG_MUTABLE lets UsbManager add EXTRA_PERMISSION_GRANTED to the intent. With
            // request code 0 every request shares one PendingIntent.
            mUsbManager.requestPermission(usbDevices.firstElement(), PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    public boolean hasUsbAudioDevice() {
        return getUsbAudioDevices().size() > 0;
    }

    /**
     * Whether the first USB device, the one UsbRecorder opens, may be opened.
     */
    public boolean deviceHasUSBPermission() {
        Vector<UsbDevice> usbDevices = getUsbDevices();
        // "First" is the first entry of the device map's value order. False with no USB device at
        // all.
        return usbDevices.size() > 0 && mUsbManager.hasPermission(usbDevices.firstElement());
    }

    public Vector<AudioDeviceInfo> getUsbAudioDevices() {
        return usbInputs(mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS));
    }

    public Vector<UsbDevice> getUsbDevices() {
        return new Vector<UsbDevice>(mUsbManager.getDeviceList().values());
    }

    /**
     * The most channels the first USB audio input offers, 0 without one.
     */
    public int getDeviceChannelCount() {
        Vector<AudioDeviceInfo> devices = getUsbAudioDevices();
        int channelCount = 0;
        if (devices.size() > 0) {
            // Takes the largest count offered: counts {1, 2} give 2; an input listing no counts
            // gives 0.
            for (int count : devices.firstElement().getChannelCounts()) {
                channelCount = Math.max(channelCount, count);
            }
        }
        return channelCount;
    }

    public static Vector<AudioDeviceInfo> usbInputs(AudioDeviceInfo[] devices) {
        Vector<AudioDeviceInfo> usbInputs = new Vector<AudioDeviceInfo>();
        for (AudioDeviceInfo device : devices) {
            // Both tests are needed: a USB output such as a speaker is of the same type but is not
            // a source.
            if (device.isSource() && device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                usbInputs.add(device);
            }
        }
        return usbInputs;
    }
}
