/*
 * Binds one method channel to this handler in the constructor and keeps at most one LiveStreamer.
 * primeWithStreamUrl answers later, inside the permission callback, after any old streamer has
 * been stopped and released and a new one built. The other control methods need a primed streamer
 * or get a "noLiveStream" error. Connection callbacks are reposted with runOnUiThread before
 * invokeMethod. stopListening detaches the handler and releases the streamer.
 */
package fm.evermix.live_streaming;

import android.app.Activity;
import android.media.CamcorderProfile;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

/**
 * The live-streaming channel: primeWithStreamUrl builds a LiveStreamer from the back camera's
 * high-quality profile, with the mixbox's audio, once the camera and microphone permissions are
 * granted; start, pause, resume, stop and release drive it. Connection results and the
 * DartMessenger events come back to the Dart side as calls on the same channel.
 */
public class MethodCallHandlerImpl implements MethodChannel.MethodCallHandler, LiveStreamer.Client {
    public static final String TAG = "M2mLiveStreamingHandler";
    public static final String CHANNEL = "fm.evermix/live_streaming";

    public Activity mActivity;
    public CameraPermissions mCameraPermissions;
    public CameraPermissions.PermissionsRegistry mPermissionsAdder;
    public MethodChannel mChannel;
    public DartMessenger mEventMessenger;
    public LiveStreamer mLiveStreamer;

    public MethodCallHandlerImpl(Activity activity, BinaryMessenger messenger, CameraPermissions cameraPermissions, CameraPermissions.PermissionsRegistry permissionsAdder, TextureRegistry textureRegistry) {
        mActivity = activity;
        mCameraPermissions = cameraPermissions;
        mPermissionsAdder = permissionsAdder;
        mChannel = new MethodChannel(messenger, CHANNEL);
        mEventMessenger = new DartMessenger(mChannel);
        // The handler is set last, once every field it uses is assigned.
        mChannel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        Log.i(TAG, "onMethodCall " + call.method);
        if (call.method.equals("primeWithStreamUrl")) {
            mCameraPermissions.requestPermissions(mActivity, mPermissionsAdder, new CameraPermissions.ResultCallback() {
                @Override
                public void onResult(String errorCode, String errorDescription) {
                    if (errorCode != null) {
                        // On refusal the old streamer, if any, is left as it was.
                        result.error(errorCode, errorDescription, null);
                        return;
                    }
                    // A fresh streamer, so its mixbox audio is prepared with the device as it is now.
                    releaseLiveStreamer();
                    mLiveStreamer = new LiveStreamer(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH), true, mActivity, mEventMessenger, MethodCallHandlerImpl.this);
                    // The Result is completed here, inside the callback, so the Dart call waits
                    // for the permission answer.
                    result.success(mLiveStreamer.primeWithStreamUrl((String) call.argument("url"), (Integer) call.argument("rotation")));
                }
            });
        } else if (call.method.equals("isMixboxConnected")) {
            // Answers false without a streamer instead of an error, so it can be asked before
            // priming.
            result.success(mLiveStreamer != null && mLiveStreamer.isMixboxConnected());
        } else if (mLiveStreamer == null) {
            result.error("noLiveStream", "primeWithStreamUrl has not been called", null);
        } else if (call.method.equals("start")) {
            mLiveStreamer.start();
            result.success(null);
        } else if (call.method.equals("pause")) {
            mLiveStreamer.pause();
            result.success(null);
        } else if (call.method.equals("resume")) {
            mLiveStreamer.resume();
            result.success(null);
        } else if (call.method.equals("stop")) {
            mLiveStreamer.stop();
            result.success(null);
        } else if (call.method.equals("release")) {
            // The field is left null, so later control calls get noLiveStream until
            // primeWithStreamUrl runs again.
            releaseLiveStreamer();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    public void stopListening() {
        // The handler is cleared first, so no call can reach the streamer while it is being
        // released.
        mChannel.setMethodCallHandler(null);
        releaseLiveStreamer();
    }

    private void releaseLiveStreamer() {
        if (mLiveStreamer != null) {
            // The streamer is stopped before release even if it never started, and the field is
            // nulled so a second call does nothing.
            mLiveStreamer.stop();
            mLiveStreamer.release();
            mLiveStreamer = null;
        }
    }

    // LiveStreamer.Client implementation, called on the connection's thread: -------------------------

    @Override
    public void onConnectionSuccess() {
        // invokeMethod has to run on the UI thread, so each callback is reposted there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChannel.invokeMethod("onConnectionSuccess", null);
            }
        });
    }

    @Override
    public void onConnectionFailed(final String reason) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mChannel.invokeMethod("onConnectionFailed", reason);
            }
        });
    }
}
