/*
 * Connects the plugin to the Flutter embedding and builds a MethodCallHandlerImpl from an
 * activity, a messenger, a permissions registry and a texture registry. With the older registrar,
 * registerWith builds it directly. Otherwise onAttachedToEngine stores the engine binding, and
 * onAttachedToActivity later reads its messenger and texture registry, so it must come second.
 * Detaching from the activity, including for configuration changes, stops and drops the handler,
 * and reattaching builds a new one.
 */
package fm.evermix.live_streaming;

import android.app.Activity;
import android.os.Build;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.view.TextureRegistry;

public class LiveStreamingPlugin {

    public MethodCallHandlerImpl methodCallHandler;
    public FlutterPluginBinding flutterPluginBinding;

    /**
     * Below Lollipop no handler is built, so methodCallHandler stays null and
     * onDetachedFromActivity returns early.
     */
    private void maybeStartListening(Activity activity, BinaryMessenger cameraMessenger, CameraPermissions.PermissionsRegistry permissionsRegistry, TextureRegistry textureRegistry) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        } else {
            methodCallHandler = new MethodCallHandlerImpl(activity, cameraMessenger, new CameraPermissions(), permissionsRegistry, textureRegistry);
        }

    }

    @SuppressWarnings("deprecation")
    public static void registerWith(PluginRegistry.Registrar registrar) {
        LiveStreamingPlugin plugin = new LiveStreamingPlugin();
        // The method reference adapts the registrar's listener registration to the
        // PermissionsRegistry interface.
        plugin.maybeStartListening(registrar.activity(), registrar.messenger(), registrar::addRequestPermissionsResultListener, registrar.textures());
    }

    public void onAttachedToEngine(FlutterPluginBinding binding) {
        flutterPluginBinding = binding;
    }

    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        flutterPluginBinding = null;
    }

    public void onAttachedToActivity(ActivityPluginBinding binding) {
        maybeStartListening(
                binding.getActivity(),
                flutterPluginBinding.getBinaryMessenger(),
                binding::addRequestPermissionsResultListener,
                flutterPluginBinding.getTextureRegistry());
    }

    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    public void onDetachedFromActivity() {
        if (methodCallHandler == null) {
            return;
        }

        methodCallHandler.stopListening();
        methodCallHandler = null;
    }
}
