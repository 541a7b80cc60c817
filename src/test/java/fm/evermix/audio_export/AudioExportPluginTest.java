/*
 * Checks the export channel with a four-channel WAV read as two stereo tracks at 0.5 amplitude.
 * Each export cuts a time range, applies per-track volume points and writes WAV or M4A; the result
 * is then measured through the audio_file channel. The test also covers a single enabled track, an
 * unknown extension, a repeated export while one is running, and cancelling.
 */
package fm.evermix.audio_export;

import static org.junit.Assert.*;

import fm.evermix.audio_file.SamplesStore;
import fm.evermix.flutter.DartSide;
import fm.evermix.flutter.TestAudio;

import io.flutter.plugin.common.MethodCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioExportPluginTest {
  static final String CH = "fm.evermix/audio_export";
  File dir;

  /**
   * Clears the static samples folder so that a value left by an earlier test is not carried into
   * this one.
   */
  @Before
  public void setUp() {
    SamplesStore.mSamplesFolder = null;
    dir = RuntimeEnvironment.getApplication().getFilesDir();
  }

  /**
   * One track with a single volume point at time 0; the point map and the list are mutable copies.
   */
  static Map<String, Object> track(int number, boolean enabled, Number volume) {
    List<Map> points = new ArrayList<>(List.of(new HashMap<>(Map.of("time", 0, "volume", volume))));
    return Map.of("trackNumber", number, "enabled", enabled, "volumePoints", points);
  }

  /**
   * Puts the mix range start..end of a recording of the given duration under audioMix, with the
   * output written in the files directory.
   */
  Map<String, Object> export(File in, String out, int duration, int start, int end, Map... tracks) {
    Map<String, Object> mix = Map.of("duration", duration, "startTime", start, "endTime", end,
        "tracks", new ArrayList<>(List.of(tracks)));
    return Map.of("filePath", in.getPath(), "outputFilePath", new File(dir, out).getPath(), "audioMix", mix);
  }

  @Test
  public void exportsMixes() throws Exception {
    DartSide dart = DartSide.start();
    assertEquals("Android 15", dart.call(CH, "getPlatformVersion", null).value);
    File rec = TestAudio.wav(new File(dir, "rec.wav"), 44100, 4, 1000, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5);

    for (String out : new String[] {"mix.wav", "mix.m4a"}) {
      // The range 200..700 leaves 500 ms, with track 1 at a volume of 0.1.
      assertEquals(true, dart.call(CH, "export", export(rec, out, 1000, 200, 700, track(0, true, 1.0), track(1, true, 0.1))).value);
      Map<String, Object> file = Map.of("id", out, "filePath", new File(dir, out).getPath());
      Map opened = (Map) dart.call("fm.evermix/audio_file", "open", file).value;
      assertEquals(500L, opened.get("duration"));
      assertEquals(2, opened.get("trackCount"));
      dart.call("fm.evermix/audio_file", "analyze", file);
      for (int t = 0; t < 2; t++) {
        List<Float> levels = (List<Float>) dart.call("fm.evermix/audio_file", "waveformData",
            Map.of("id", out, "track", t, "sampleInterval", 100)).value;
        // 500 ms at a 100 ms interval gives five levels.
        assertEquals(5, levels.size());
        // Levels are halved dB values: track 0 at 0.5 gives 20·log10(0.5)/2 ≈ -3.01, and track 1
        // at 0.5 × 0.1 = 0.05 gives 20·log10(0.05)/2 ≈ -13.01.
        assertEquals(t == 0 ? -3.0 : -13.0, levels.get(2), 0.3);
      }
    }
    assertFalse(dart.callsOf("exportProgress").isEmpty());
    // Disabling track 0 leaves a file with one track.
    assertEquals(true, dart.call(CH, "export", export(rec, "one.wav", 1000, 0, 1000, track(0, false, 1.0), track(1, true, 1))).value);
    assertEquals(1, ((Map) dart.call("fm.evermix/audio_file", "open",
        Map.of("id", "one", "filePath", new File(dir, "one.wav").getPath())).value).get("trackCount"));

    // An unsupported output extension fails with the error code "Export failed".
    assertEquals("Export failed", dart.call(CH, "export", export(rec, "mix.xyz", 1000, 0, 1000, track(0, true, 1.0), track(1, true, 1.0))).errorCode);

    // A ten-second recording keeps the export running long enough to overlap the next calls.
    File longRec = TestAudio.wav(new File(dir, "long.wav"), 44100, 4, 10000, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5);
    Map<String, Object> args = export(longRec, "long.m4a", 10000, 0, 10000, track(0, true, 1.0), track(1, true, 1.0));
    DartSide.Reply running = new DartSide.Reply();
    // Started without waiting; the running Reply is filled in when the export ends.
    dart.activity.getDartExecutor().callPlatform(CH, new MethodCall("export", args), running);
    // The same export requested while it runs is refused at once with export_in_progress.
    assertEquals("export_in_progress", dart.call(CH, "export", args).errorCode);
    assertTrue(DartSide.waitFor(() -> dart.callsOf("exportProgress").stream()
        .anyMatch(c -> ((Map) c.arguments).get("filePath").equals(longRec.getPath()) && (Float) ((Map) c.arguments).get("progress") > 0), 5000));
    dart.call(CH, "cancelExport", Map.of("filePath", longRec.getPath()));
    assertTrue(DartSide.waitFor(() -> running.done, 5000));
    // A cancelled export replies false.
    assertEquals(false, running.value);
  }
}
