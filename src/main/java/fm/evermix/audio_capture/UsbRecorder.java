/*
 * Drives a native audio engine that captures from a USB audio device. The Java side picks the
 * first USB audio device, opens it through UsbManager, and hands the connection's file descriptor
 * and raw descriptors to the native startEngine on a background thread. Level, session-time,
 * recording and streaming calls go straight to the native engine. mInitialisedWithDevice records
 * which device id the engine was last started for, so a repeat call for the same device does
 * nothing; deviceLost clears it and force-stops the engine. initialise must run before doRecord,
 * and doRecord refuses until the engine reports it has started.
 */
package fm.evermix.audio_capture;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.MediaRecorder;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

/**
 *
 * USBRecorder interfaces to the recording system and allows access via:
 *
 * - Retrieval of session time
 * - Retrieval of per-channel power levels
 * - Starting recording and streaming on the USB audio device
 *
 */
public class UsbRecorder {
    public static final String TAG = "M2mUsbRecorder";
    public AudioDeviceManager mAudioDeviceManager;
    public Context mContext;

    // recording format constants
    static public final  int            AudioCaptureFormatWAV = 0;
    static public final  int            AudioCaptureFormatM4A320 = 1;
    static public final  int            AudioCaptureFormatM4A192 = 2;

    /**
     * Sentinel for "no device yet"; it differs from the -1 that initialiseForDevice uses for a
     * null device, so even a null device triggers an open attempt.
     */
    static public final  int NO_DEVICE = -2;
    static public final boolean USE_INTERNAL_DEVICE = false;

    // low level engine interface
    public native void              startEngine(int nOutputChannels, int nSampleRate, int nDeviceId, int nDeviceFd, String deviceName, byte[] rawDescriptors, int rawDescriptorLength);
    public native void              stopEngine(boolean force); // force the stop
    public native boolean           engineIsStarted();

    public native void              startComputingAudioLevels();
    public native void              stopComputingAudioLevels();
    public native void              stopConsuming();

    private native double           getTheSessionTime();

    private native double           getChannelPower(int nChannel);
    private native boolean          getIsRecording();
    private native boolean          getIsStreaming();
    public native boolean           setRecording(String xFileName, int nRecordingFormat, int quality);
    public native void              setStreaming(int config);
    public native void              setStreamHandler(AudioEngineStreamHandler streamHandler);

    /**
     * Id of the AudioDeviceInfo the engine was last started for, compared on every
     * initialiseForDevice call.
     */
    public int mInitialisedWithDevice;
    public MediaRecorder   mMediaRecorder;
    public UsbDeviceConnection  mDeviceConnection;
    public UsbDevice            mDevice;


    public UsbRecorder(Context context, AudioDeviceManager audioDeviceManager) {
        mAudioDeviceManager = audioDeviceManager;

        mContext = context;
        mInitialisedWithDevice = NO_DEVICE;
    }

    /**
     * Only stops level computation; the native engine keeps running.
     */
    public void deinitialise(){
          stopComputingAudioLevels();
    }

    public void resume () {
    }

    public void pause () {
    }

    public double getSessionTime() {
        return getTheSessionTime();
    }

    /**
     * Returns one value per channel, indexes 0 to count-1; with 2 channels the list is [power(0),
     * power(1)], and a count of 0 gives an empty list.
     */
    public ArrayList<Double> getAveragePower()
    {
        ArrayList<Double> results = new ArrayList<>();
        int number_channels = getDeviceChannelCount();

        for (int n = 0; n < number_channels; ++n)
            results.add(getChannelPower(n));
        return results;
    }

    /**
     * Fails without starting anything if permission is missing, or if the engine, started
     * asynchronously, is not running yet; otherwise it returns the native setRecording result.
     */
    public boolean doRecord(String filename, int mode, int quality) {
        boolean allowed = canRecord();
        if (allowed == false) {
            return false;
        }

        if (engineIsStarted() == false) {
            Toast.makeText(mContext, "Initialising", Toast.LENGTH_SHORT).show();
            return false;
        }

        return setRecording(filename, mode, quality);
    }

    public void doStopConsuming()
    {
        stopConsuming();
    }

    public boolean canRecord() {
        return (mAudioDeviceManager.hasUsbAudioDevice() && mAudioDeviceManager.deviceHasUSBPermission());
    }

    public boolean isStreaming() {
        return getIsStreaming();
    }

    public boolean isRecording() {
        return getIsRecording();
    }

    /**
     * Level computation starts before any device is opened, and only the first USB audio device is
     * used; with no devices nothing is opened.
     */
    public void initialise() {
        Log.i(TAG, "initialise");
        startComputingAudioLevels();

        Vector<AudioDeviceInfo> audioDevices = mAudioDeviceManager.getUsbAudioDevices();

        if (audioDevices.size() > 0)
        {
            AudioDeviceInfo device = audioDevices.firstElement();
            initialiseForDevice(device);
        }
    }

    public void initialiseForDevice(AudioDeviceInfo deviceInfo) {
        Log.i(TAG, "UsbRecorder initialiseForDevice ");

        int deviceId;
        if (deviceInfo != null)
          deviceId = deviceInfo.getId();
        else
          deviceId = -1;

        // Skips reopening when the engine was already set up for this id.
        if (mInitialisedWithDevice != deviceId) {
            // The id is stored before the UsbManager lookup, so after an early return below the
            // same id is not retried until deviceLost resets it.
            mInitialisedWithDevice = deviceId;

            // Manager for Android USB
            UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

            if (usbManager == null) {
                Log.i(TAG, "UsbRecorder failed to get UsbManager instance ");
                return;
            }

            // the first USB device known to the device manager is the one opened, if there is one
            Vector<UsbDevice> usbDevices = mAudioDeviceManager.getUsbDevices();
            UsbDevice usbDevice = usbDevices.isEmpty() ? null : usbDevices.firstElement();

            if (usbDevice != null) {
                // openDevice can yield null, which is checked below; mDevice is set either way.
                mDeviceConnection = usbManager.openDevice(usbDevice);
                mDevice = usbDevice;
            }
            else {
                Log.i(TAG, "UsbRecorder failed to get UsbDevice for Audio Device");
                return;
            }

            if (mDeviceConnection != null) {
                final int deviceFd = mDeviceConnection.getFileDescriptor();
                Log.i(TAG, "UsbRecorder got FD " + deviceFd + " for device ID " + deviceId);

                // start the native engine on the opened connection off the calling thread
                new Thread() {
                    // Channel count comes from AudioDeviceManager, with a 44100 Hz rate; until
                    // this call completes, engineIsStarted and isSetupWithDevice report false.
                    public void run() {
                        startEngine(getDeviceChannelCount(), 44100, deviceId, deviceFd, mDevice.getDeviceName(), mDeviceConnection.getRawDescriptors(), mDeviceConnection.getRawDescriptors().length);
                    }
                }.start();
            }
        }
        else {
            Log.i(TAG, "mInitialisedWithDevice was already set to this device");
        }
    }

    public void deviceLost()
    {
        Log.i(TAG, "deviceLost ");
        // Resetting to NO_DEVICE makes the next initialiseForDevice reopen even the same device.
        mInitialisedWithDevice = NO_DEVICE;
        stopEngine(true);
        // the stopped engine no longer reads the connection
        if (mDeviceConnection != null) {
            mDeviceConnection.close();
        }
    }

    public int getDeviceChannelCount()
    {
        return mAudioDeviceManager.getDeviceChannelCount();
    }

    /**
     * Reflects the native engine's state, not mInitialisedWithDevice.
     */
    public boolean isSetupWithDevice() {
        return engineIsStarted();
    }

}
