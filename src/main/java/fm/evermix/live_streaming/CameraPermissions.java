// SKELETON: replaced by the live-streaming work
package fm.evermix.live_streaming;
import io.flutter.plugin.common.PluginRegistry;
public class CameraPermissions {
    public interface PermissionsRegistry { void addListener(PluginRegistry.RequestPermissionsResultListener handler); }
}
