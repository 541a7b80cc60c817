package fm.evermix.flutter;

import android.os.Bundle;

import fm.evermix.audio_capture.AudioCapturePlugin;

public class EvermixActivity extends f.a.c.a_2 {

    public static final String TAG = "M2mMainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        f.a.f.a_2.b(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the activity lifecycle to the capture plugin, which is otherwise not told when
        // the app leaves or returns to the foreground.
        AudioCapturePlugin.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AudioCapturePlugin.onResume();
    }

    static {
        // Loads the native library when the class is first initialised, before onCreate runs, so
        // native calls made during setup can resolve.
        System.loadLibrary("native-lib");
    }
}
