// SKELETON: replaced by the live-streaming work
package fm.evermix.live_streaming;
import android.app.Activity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.TextureRegistry;
public class MethodCallHandlerImpl {
    public MethodCallHandlerImpl(Activity activity, BinaryMessenger messenger, CameraPermissions cameraPermissions, CameraPermissions.PermissionsRegistry permissionsAdder, TextureRegistry textureRegistry) { }
    public void stopListening() { }
}
