// SKELETON: replaced by the upload work
package fm.evermix.file_uploader;
import io.flutter.plugin.common.PluginRegistry.Registrar;
public class FileUploaderPlugin {
    public static void registerWith(Registrar registrar) { }
}
