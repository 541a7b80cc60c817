/*
 * Holds one UsbRecorder and the AudioDeviceManager that feeds it device events. The constructor
 * builds the manager with this plugin as its client, hands that manager to the recorder, and only
 * then starts listening. Channel calls map one to one onto recorder methods and answer at once.
 * Device events first adjust the recorder, then go to the borrower if one is set, else to the Dart
 * side through invokeMethod. The static helpers all go through mInstance, so registerWith must
 * have run before any of them.
 */
package fm.evermix.audio_capture;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.Vector;

/**
 * Owns the one UsbRecorder and its AudioDeviceManager, lets the Dart side use the recorder over
 * "fm.evermix/audio_capture", and calls back deviceAttached, deviceLost and usbPermissionGranted.
 * While the recorder is lent out (borrowUsbRecorder) the borrower gets the device events instead.
 */
public class AudioCapturePlugin implements MethodCallHandler, AudioDeviceManager.AudioDeviceManagerClient {
    public static final String TAG = "M2mAudioCapturePlugin";

    /**
     * The plugin of the last registration; the static calls use its recorder.
     */
    public static AudioCapturePlugin mInstance;

    public MethodChannel mMethodChannel;
    public AudioDeviceManager mAudioDeviceManager;
    public UsbRecorder mUsbRecorder;
    /**
     * Only one borrower is held at a time, so a second borrowUsbRecorder replaces the first
     * without telling it.
     */
    public AudioDeviceManager.AudioDeviceManagerClient mBorrower;

    public AudioCapturePlugin(Context context, MethodChannel methodChannel) {
        mMethodChannel = methodChannel;
        mAudioDeviceManager = new AudioDeviceManager(context, this);
        mUsbRecorder = new UsbRecorder(context, mAudioDeviceManager);
        // Listening starts last, so the recorder and the channel both exist before any device
        // callback can reach this client.
        mAudioDeviceManager.startListening();
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(Registrar registrar) {
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "fm.evermix/audio_capture");
        // Each registration replaces mInstance, so the static helpers always act on the newest
        // plugin's recorder.
        mInstance = new AudioCapturePlugin(registrar.context(), channel);
        channel.setMethodCallHandler(mInstance);
    }

    public static void onPause() {
        // mInstance is read without a check, so this needs a prior registerWith, as do the other
        // static helpers.
        mInstance.mUsbRecorder.pause();
    }

    public static void onResume() {
        mInstance.mUsbRecorder.resume();
    }

    public static UsbRecorder borrowUsbRecorder(AudioDeviceManager.AudioDeviceManagerClient client) {
        mInstance.mBorrower = client;
        return mInstance.mUsbRecorder;
    }

    public static void returnUsbRecorder() {
        // Returning only clears the borrower; the recorder stays in whatever state the borrower
        // left it. Later events go to the Dart side again.
        mInstance.mBorrower = null;
    }

    public static boolean deviceHasUSBPermission() {
        return mInstance.mAudioDeviceManager.deviceHasUSBPermission();
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        Log.i(TAG, "Method is " + call.method);
        switch (call.method) {
            case "initialise":
                mUsbRecorder.initialise();
                result.success(null);
                break;
            case "deinitialise":
                mUsbRecorder.deinitialise();
                result.success(null);
                break;
            case "canRecord":
                result.success(mUsbRecorder.canRecord());
                break;
            case "doRecord":
                String fileName = call.argument("fileName");
                // format and quality are unboxed from the call's Integer arguments, so both must
                // be sent as ints.
                int format = call.argument("format");
                int quality = call.argument("quality");
                result.success(mUsbRecorder.doRecord(fileName, format, quality));
                break;
            case "doStopConsuming":
                mUsbRecorder.doStopConsuming();
                result.success(null);
                break;
            case "isRecording":
                result.success(mUsbRecorder.isRecording());
                break;
            case "isStreaming":
                result.success(mUsbRecorder.isStreaming());
                break;
            case "getSessionTime":
                result.success(mUsbRecorder.getSessionTime());
                break;
            case "getAveragePower":
                result.success(mUsbRecorder.getAveragePower());
                break;
            case "isSetupWithDevice":
                result.success(mUsbRecorder.isSetupWithDevice());
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    // AudioDeviceManagerClient implementation: the borrower's, else the Dart side's ---------------

    /**
     * A permitted mixbox gets the engine before anyone hears of it, so a borrower waiting for the
     * recorder to have a device sees it start.
     */
    @Override
    public void deviceAttached(Vector<AudioDeviceInfo> devices) {
        if (mAudioDeviceManager.deviceHasUSBPermission()) {
            // Only the first reported input is used. Without permission the event is still passed
            // on, but the recorder is not set up for the device here.
            mUsbRecorder.initialiseForDevice(devices.firstElement());
        }
        if (mBorrower != null) {
            mBorrower.deviceAttached(devices);
        } else {
            mMethodChannel.invokeMethod("deviceAttached", null);
        }
    }

    @Override
    public void usbPermissionGranted() {
        // A grant is only passed on; nothing here sets up the recorder, so that is left to whoever
        // receives this event.
        if (mBorrower != null) {
            mBorrower.usbPermissionGranted();
        } else {
            mMethodChannel.invokeMethod("usbPermissionGranted", null);
        }
    }

    /**
     * The engine stops whoever has the recorder.
     */
    @Override
    public void deviceLost(Vector<AudioDeviceInfo> devices) {
        mUsbRecorder.deviceLost();
        if (mBorrower != null) {
            // The borrower hears of the loss after the recorder has already been told.
            mBorrower.deviceLost(devices);
        } else {
            mMethodChannel.invokeMethod("deviceLost", null);
        }
    }
}
