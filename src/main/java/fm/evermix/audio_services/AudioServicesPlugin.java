package fm.evermix.audio_services;

import android.os.Build;

import f.a.e.a.j_2;
import f.a.e.a.k_2;
import f.a.e.a.m;

public class AudioServicesPlugin implements k_2.c_2 {
    public static final String TAG = "M2MAudioServicesPlugin";

    public static void registerWith(m.c_2 registrar) {
        // The method name "getPlatformVersion" is answered here, and any other call name falls
        // through to the not-implemented result.
        final k_2 channel = new k_2(registrar.f(), "audio_services");
        channel.e(new AudioServicesPlugin());
    }

    @Override
    public void onMethodCall(j_2 call, k_2.d_2 result) {
        if (call.a.equals("getPlatformVersion")) {
            result.a("Android " + Build.VERSION.RELEASE);
        } else {
            result.c();
        }
    }
}
