import android.content.Context;

import fm.evermix.flutter.DartSide;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: runs EvermixActivity under Robolectric and plays the Dart side from the script given
 * as -Dscript=FILE. Lines: "CHANNEL METHOD [JSON]", "wait MS", "usb attach [nopermission]",
 * "usb detach"; "#" starts a comment. Every call a plugin makes back is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptExample {
  @Test
  public void run() throws Exception {
    DartSide dart = DartSide.start();
    dart.onCall = call -> System.out.println("<- " + call);
    Context context = dart.activity.getApplicationContext();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] words = line.split("\\s+", 3);
      if (words[0].equals("wait")) {
        DartSide.pass(Long.parseLong(words[1]));
      } else if (words[0].equals("usb") && words[1].equals("attach")) {
        host.Mixbox.plugIn(context, !line.endsWith("nopermission"));
      } else if (words[0].equals("usb") && words[1].equals("detach")) {
        host.Mixbox.unplug(context);
      } else {
        Object args = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
        System.out.println("-> " + dart.call(words[0], words[1], args));
      }
    }
  }

  /** JSON values as Flutter's standard codec delivers them: maps, lists, Integer, Double, ... */
  static Object toJava(Object json) throws Exception {
    if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(object.get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
      return list;
    }
    if (json == JSONObject.NULL) return null;
    if (json instanceof Long && (Long) json == ((Long) json).intValue()) return ((Long) json).intValue();
    return json;
  }
}
