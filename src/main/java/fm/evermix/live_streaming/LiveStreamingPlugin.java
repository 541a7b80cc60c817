package fm.evermix.live_streaming;

import android.app.Activity;
import android.os.Build;

import f.a.d.b.e.a_2;
import f.a.e.a.c_2;
import f.a.e.a.m;
import f.a.h.h_2;

/**
 * Owns the method-call handler for one activity attachment; it is created on attach and torn down
 * on detach.
 */
public class LiveStreamingPlugin {

    public MethodCallHandlerImpl methodCallHandler;
    public a_2 flutterPluginBinding;

    private void maybeStartListening(Activity activity, c_2 cameraMessenger, CameraPermissions.PermissionsRegistry permissionsRegistry, h_2 textureRegistry) {
        // Below Lollipop no handler is created, so the plugin stays inert.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        } else {
            methodCallHandler = new MethodCallHandlerImpl(activity, cameraMessenger, new CameraPermissions(), permissionsRegistry, textureRegistry);
        }

    }

    @SuppressWarnings("deprecation")
    public static void registerWith(m.c_2 registrar) {
        LiveStreamingPlugin plugin = new LiveStreamingPlugin();
        // Registrar path for the older embedding; supplies the activity, messenger, permission
        // registry and texture registry.
        plugin.maybeStartListening(registrar.e(), registrar.f(), registrar::a, registrar.b());
    }

    public void onAttachedToEngine(a_2 binding) {
        flutterPluginBinding = binding;
    }

    public void onDetachedFromEngine(a_2 binding) {
        flutterPluginBinding = null;
    }

    public void onAttachedToActivity(f.a.d.b.e.b.a_2 binding) {
        // onAttachedToEngine must have run first, since the messenger and texture registry come
        // from the stored engine binding.
        maybeStartListening(
                binding.b(),
                flutterPluginBinding.a(),
                binding::a,
                flutterPluginBinding.b().b());
    }

    /**
     * A configuration change tears the handler down fully; reattaching builds a fresh one.
     */
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    public void onReattachedToActivityForConfigChanges(f.a.d.b.e.b.a_2 binding) {
        onAttachedToActivity(binding);
    }

    public void onDetachedFromActivity() {
        // Detaching twice, or without a handler (such as below Lollipop), is a no-op.
        if (methodCallHandler == null) {
            return;
        }

        methodCallHandler.stopListening();
        methodCallHandler = null;
    }
}
