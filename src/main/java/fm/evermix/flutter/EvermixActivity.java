/*
 * Hosts the Flutter app. It registers plugins once the activity is created, and relays each pause
 * and resume to the audio capture plugin after the base class has handled it.
 */
package fm.evermix.flutter;

import android.os.Bundle;

import app.plugins.PluginRegistrant;
import fm.evermix.audio_capture.AudioCapturePlugin;

public class EvermixActivity extends io.flutter.app.FlutterActivity {

    public static final String TAG = "M2mMainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PluginRegistrant.registerWith(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioCapturePlugin.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AudioCapturePlugin.onResume();
    }

    static {
        // Runs once, when the class is first initialised, before any activity instance exists.
        System.loadLibrary("native-lib");
    }
}
