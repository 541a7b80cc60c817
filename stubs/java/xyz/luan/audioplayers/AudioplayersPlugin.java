// SKELETON: replaced by the playback work
package xyz.luan.audioplayers;
import io.flutter.plugin.common.PluginRegistry.Registrar;
public class AudioplayersPlugin {
    public static void l(Registrar registrar) { }
}
