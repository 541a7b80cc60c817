/*
 * Connects a borrowed USB recorder to a streaming encoder's PCM input, and reports mixbox
 * connection and input power to Dart. prepare and deviceAttached call initialise. initialise
 * starts two loops on the main looper: a 50ms readiness check that sends MIXBOX_CONNECTED, and a
 * 100ms power report. Both loops stop once release sets UNPREPARED.
 */
package fm.evermix.live_streaming;

import android.app.Activity;
import android.media.AudioDeviceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pedro.encoder.Frame;
import com.pedro.encoder.input.audio.GetMicrophoneData;

import fm.evermix.audio_capture.AudioCapturePlugin;
import fm.evermix.audio_capture.AudioDeviceManager;
import fm.evermix.audio_capture.AudioEngineStreamHandler;
import fm.evermix.audio_capture.UsbRecorder;

import java.util.Vector;

/**
 * Handles connections between USBRecorder and AudioEngine.
 */
public class AudioFromMixbox implements AudioDeviceManager.AudioDeviceManagerClient, AudioEngineStreamHandler {
    /**
     * Borrowed from the capture plugin in the constructor and handed back in release.
     */
    public UsbRecorder mUsbRecorder;
    public static final String TAG = "M2mAudioFromMixbox";
    /**
     * Values held in mState. Only UNPREPARED, set at construction and by release, stops both
     * polling loops.
     */
    public static final int UNPREPARED = 0;
    public static final int PREPARED = 1;
    public static final int INITIALISED = 2;
    public int mState;

    public GetMicrophoneData mGetMicrophoneData;
    public DartMessenger mEventMessenger;

    // Periodically send power information back to flutter.
    public Handler mHandler;
    /**
     * Reposts itself every 100ms while mState is not UNPREPARED. It sends power only while the
     * engine is started.
     */
    public Runnable mPeriodicUpdate;

    public Activity mActivity;

    public AudioFromMixbox(Activity activity, final DartMessenger eventMessenger, GetMicrophoneData getMicrophoneData) {
        mActivity = activity;
        mUsbRecorder = AudioCapturePlugin.borrowUsbRecorder(this);
        mState = UNPREPARED;
        mUsbRecorder.setStreamHandler(this);
        mEventMessenger = eventMessenger;
        mGetMicrophoneData = getMicrophoneData;

        // The handler is bound to the main looper, so both loops and their messenger sends run on
        // the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mPeriodicUpdate = new Runnable() {
            @Override
            public void run() {
                if(mState != UNPREPARED) {
                    mHandler.postDelayed(mPeriodicUpdate, 100); //repeat after 100ms
                    if(mUsbRecorder.engineIsStarted()) {
                        eventMessenger.send(DartMessenger.EventType.MIXBOX_AUDIO_INPUT_AVERAGE_POWER, getMonoAudioPower());
                    }
                }
            }
        };
    }

    /**
     * Takes entry 0 of the recorder's average-power list. It returns 0 when the engine is not
     * started.
     */
    public float getMonoAudioPower() {
        if(mUsbRecorder.engineIsStarted()) {
            return mUsbRecorder.getAveragePower().get(0).floatValue();
        }
        return 0;
    }
    public boolean isReady() { return mUsbRecorder.isSetupWithDevice(); }
    /**
     * Initialises only with USB permission and when not already INITIALISED. Otherwise it sets
     * PREPARED, so a repeat call while INITIALISED drops to PREPARED and leaves the loops running.
     */
    public void prepare() {
        Log.i(TAG, "prepare, state is " + mState + " has usb perm " + AudioCapturePlugin.deviceHasUSBPermission());
        if(mState != INITIALISED && AudioCapturePlugin.deviceHasUSBPermission()) {
            initialise();
        } else {
            mState = PREPARED;
        }
    }
    public void start() {
        mUsbRecorder.setStreaming(2);
    }
    /**
     * Stops consuming audio. Because PREPARED is not UNPREPARED, the power loop keeps reposting.
     */
    public void stop() {
        mUsbRecorder.stopConsuming();
        mState = PREPARED;
    }
    private void initialise() {
        Log.i(TAG, "initialise");
        mState = INITIALISED;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looks again every 50ms, from the UI thread's queue so as not to block it, until
                // the recorder has a device or this is released.
                if (isReady()) {
                    mEventMessenger.send(DartMessenger.EventType.MIXBOX_CONNECTED, null);
                } else if (mState != UNPREPARED) {
                    mHandler.postDelayed(this, 50);
                }
            }
        });
        // Avoids stacking a second 100ms loop when initialise runs again, for example from
        // deviceAttached after prepare. Handler.hasCallbacks needs API level 29.
        if(!mHandler.hasCallbacks(mPeriodicUpdate)) {
            mHandler.post(mPeriodicUpdate);
        }
    }
    public boolean isInitialised() { return mState == INITIALISED; }

    public void release() {
        Log.i(TAG, "release");
        AudioCapturePlugin.returnUsbRecorder();
        // Only the power loop is removed here. The 50ms readiness loop ends on its next run
        // because mState becomes UNPREPARED.
        mHandler.removeCallbacks(mPeriodicUpdate);
        mState = UNPREPARED;
    }

    // AudioDeviceManagerClient implementation: -----------------------------------------------------------

    @Override
    public void deviceAttached(Vector<AudioDeviceInfo> devices) {
        Log.i(TAG, "deviceAttached " + devices.size());
        // An empty device list, or no USB permission, leaves the state unchanged.
        if (devices.size() > 0 && AudioCapturePlugin.deviceHasUSBPermission()) {
            initialise();
        }
    }

    @Override
    public void usbPermissionGranted() {
        Log.i(TAG, "Permission granted");
    }

    @Override
    public void deviceLost(Vector<AudioDeviceInfo> devices) {
        Log.i(TAG, "deviceLost");
        mEventMessenger.send(DartMessenger.EventType.MIXBOX_DISCONNECTED, null);
    }

    // AudioEngineStreamHandler implementation: ----------------------------------------------

    // Passes PCM data from the native side on to the dart api
    @Override
    public int handleAudioFromNative(byte[] buffer, int size) {
        // Wraps bytes 0 to size of the native buffer as one frame for the encoder. The return
        // value is always 0.
        final Frame pcmData = new Frame(buffer, 0, size);
        mGetMicrophoneData.inputPCMData(pcmData);
        return 0;
    }

    public static final int MIXBOX_SAMPLE_RATE = 48000;
    public int getSampleRate() { return MIXBOX_SAMPLE_RATE; }

}
