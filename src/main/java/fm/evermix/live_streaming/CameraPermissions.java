/*
 * Checks both permissions first and answers at once if both are held. Otherwise it registers a
 * listener and asks the activity; the listener reports success only if both permissions are held
 * once the answer comes. The callback runs at most once per request, either synchronously or from
 * the permission result.
 */
package fm.evermix.live_streaming;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Asks for the camera and microphone permissions that streaming needs, and reports the answer.
 */
public class CameraPermissions {
    /**
     * The request code lets each listener pick out its own answer among results for other
     * requests.
     */
    public static final int CAMERA_REQUEST_ID = 9796;
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    public interface PermissionsRegistry {
        void addListener(PluginRegistry.RequestPermissionsResultListener handler);
    }

    public interface ResultCallback {
        // errorCode is null when every permission is granted.
        void onResult(String errorCode, String errorDescription);
    }

    public void requestPermissions(final Activity activity, PermissionsRegistry permissionsRegistry, final ResultCallback callback) {
        // With both already held, no listener is added and no dialog is shown.
        if (hasPermissions(activity)) {
            callback.onResult(null, null);
            return;
        }
        permissionsRegistry.addListener(new PluginRegistry.RequestPermissionsResultListener() {
            boolean mAnswered;

            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Listeners stay registered, so each answers only the first result of its request.
                if (mAnswered || requestCode != CAMERA_REQUEST_ID) {
                    return false;
                }
                mAnswered = true;
                // The permissions are checked again rather than read from grantResults, so a
                // result that grants only the camera still gives the error.
                if (hasPermissions(activity)) {
                    callback.onResult(null, null);
                } else {
                    callback.onResult("cameraPermission", "Camera and microphone permissions not granted");
                }
                return true;
            }
        });
        activity.requestPermissions(PERMISSIONS, CAMERA_REQUEST_ID);
    }

    private boolean hasPermissions(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
