/*
 * Checks the audio_file channel on a four-channel WAV whose two stereo tracks change level at 500
 * ms. open reports duration, track count and whether analysis is needed, and analyze stores levels
 * while reporting progress. waveformData then returns halved dB levels per interval, optionally
 * between inclusive indexes. It also covers deleteCache, error codes for a missing file and an
 * unopened id, and closing a file from inside its own analysis.
 */
package fm.evermix.audio_file;

import static org.junit.Assert.*;

import fm.evermix.flutter.DartSide;
import fm.evermix.flutter.TestAudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioFilePluginTest {
  static final String CH = "fm.evermix/audio_file";

  @Before
  public void setUp() {
    SamplesStore.mSamplesFolder = null;
  }

  @Test
  public void analyzesAndGivesWaveforms() throws Exception {
    DartSide dart = DartSide.start();
    // two stereo tracks, quiet then loud
    File wav = TestAudio.wav(new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec.wav"),
        44100, 4, 1000, 0.1, 0.1, 0.2, 0.2, 0.8, 0.8, 0.4, 0.4);
    Map<String, Object> file = Map.of("id", "f", "filePath", wav.getPath());
    // Four channels are read as two tracks, and a file never analysed needs analysing.
    assertEquals(Map.of("duration", 1000L, "trackCount", 2, "needsAnalyzing", true), dart.call(CH, "open", file).value);

    DartSide.Reply analyzed = dart.call(CH, "analyze", Map.of("id", "f"));
    assertTrue(analyzed.done && analyzed.errorCode == null);
    List<DartSide.Call> progress = dart.callsOf("analyzeProgress");
    assertEquals(1.0f, ((Map) progress.get(progress.size() - 1).arguments).get("progress"));
    // Progress is reported several times and ends at exactly 1.0.
    assertTrue(progress.size() > 5);

    dart.call(CH, "close", Map.of("id", "f"));
    // After close and reopen, the stored levels make analysis unnecessary.
    assertEquals(false, ((Map) dart.call(CH, "open", file).value).get("needsAnalyzing"));
    List<Float> levels = (List<Float>) dart.call(CH, "waveformData", Map.of("id", "f", "track", 1, "sampleInterval", 100)).value;
    assertEquals(10, levels.size());
    // Track 1 is at 0.2 for the first half, so its first level is 20·log10(0.2)/2 ≈ -6.99, and the
    // last level, at 0.4, is ≈ -3.98.
    assertEquals(20 * Math.log10(0.2) / 2, levels.get(0), 0.05);
    assertEquals(20 * Math.log10(0.4) / 2, levels.get(9), 0.05);
    // startSampleIndex 3 and endSampleIndex 6 are both inclusive, giving the four levels that
    // subList(3, 7) holds.
    assertEquals(levels.subList(3, 7), dart.call(CH, "waveformData",
        Map.of("id", "f", "track", 1, "sampleInterval", 100, "startSampleIndex", 3, "endSampleIndex", 6)).value);
    // 1000 ms of audio gives one level at a 1000 ms interval and 100 levels at 10 ms.
    assertEquals(1, ((List) dart.call(CH, "waveformData", Map.of("id", "f", "track", 0, "sampleInterval", 1000)).value).size());
    assertEquals(100, ((List) dart.call(CH, "waveformData", Map.of("id", "f", "track", 0, "sampleInterval", 10)).value).size());

    dart.call(CH, "deleteCache", Map.of("id", "f"));
    // deleteCache makes the file need analysing again.
    assertEquals(true, ((Map) dart.call(CH, "open", file).value).get("needsAnalyzing"));
    dart.call(CH, "close", Map.of("id", "f"));

    assertEquals("Unable to use file /none.wav", dart.call(CH, "open", Map.of("id", "g", "filePath", "/none.wav")).errorCode);
    // "f" was closed above, so analyze reports that the file is not open.
    assertEquals("File not open", dart.call(CH, "analyze", Map.of("id", "f")).errorCode);

    AudioFile[] closing = new AudioFile[1]; // closed while it analyses: it stops and cleans up
    closing[0] = new AudioFile("c", wav.getPath(), dart.activity, (id, fraction) -> closing[0].close());
    assertTrue(closing[0].analyze(null));
    // The progress callback closes the file during analysis, and afterwards no stored samples
    // remain for the path.
    assertFalse(SamplesStore.samplesExist(wav.getPath(), 1));
  }
}
