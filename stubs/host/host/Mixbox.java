// SKELETON: replaced by the capture work
package host;
import android.content.Context;
public class Mixbox {
  public static void plugIn(Context context, boolean permitted) { }
  public static void unplug(Context context) { }
}
