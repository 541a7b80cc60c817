/*
 * Checks the audioutils building blocks directly. AudioMix parses volume points, pads them to the
 * whole range and rejects bad track lists. AudioExtractor interpolates volume per track and ends
 * its read loop after stopDecoding. AudioWriter interleaves two float tracks into one file that
 * reads back as two tracks. SamplesStore returns peak levels with clamped indexes and forgets its
 * data when the path is cleaned through another store.
 */
package fm.evermix.audioutils;

import static org.junit.Assert.*;

import fm.evermix.audio_file.SamplesStore;
import fm.evermix.flutter.TestAudio;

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
public class AudioUtilsTest {
  File dir;

  @Before
  public void setUp() {
    // Loaded before each test because AudioExtractor and AudioWriter rely on it.
    System.loadLibrary("native-lib");
    SamplesStore.mSamplesFolder = null;
    dir = RuntimeEnvironment.getApplication().getFilesDir();
  }

  /**
   * Reads the arguments in pairs of time in ms and volume in percent, so 300, 50 is a point at 300
   * ms with volume 0.5.
   */
  static Map<String, Object> track(int number, int... timesAndPercents) {
    List<Map> points = new ArrayList<>();
    for (int i = 0; i < timesAndPercents.length; i += 2) {
      points.add(new HashMap<>(Map.of("time", timesAndPercents[i], "volume", timesAndPercents[i + 1] / 100.0)));
    }
    return Map.of("trackNumber", number, "enabled", true, "volumePoints", points);
  }

  static AudioMix mix(Map... tracks) {
    // The 1000 ms range makes times in ms map directly to fractions of the range.
    return new AudioMix(Map.of("duration", 1000, "startTime", 0, "endTime", 1000, "tracks", new ArrayList<>(List.of(tracks))));
  }

  @Test
  public void mixPadsPointsAndChecksTracks() {
    // Points at 300 and 600 ms become times 0.3 and 0.6; a point at 0 copies the first volume,
    // 0.5, and a point at 1 copies the last, 1.0.
    AudioMix.TrackMix padded = mix(track(0, 300, 50, 600, 100)).mTrackMixes[0];
    assertArrayEquals(new float[] {0, 0.3f, 0.6f, 1}, padded.mTimes, 1e-6f);
    assertArrayEquals(new float[] {0.5f, 0.5f, 1, 1}, padded.mVolumes, 1e-6f);
    // Rejected in turn: a duplicate track number, a track list that starts at 1, and a track
    // without points.
    assertThrows(IllegalArgumentException.class, () -> mix(track(0, 0, 100), track(0, 0, 100)));
    assertThrows(IllegalArgumentException.class, () -> mix(track(1, 0, 100)));
    assertThrows(IllegalArgumentException.class, () -> mix(track(0)));
  }

  @Test
  public void extractorRampsAndWriterInterleavesTwoTracks() throws Exception {
    File rec = TestAudio.wav(new File(dir, "rec.wav"), 8000, 4, 1000, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0.5);
    AudioExtractor ramped = new AudioExtractor(rec.getPath(), "ramp");
    ramped.setTrackMixes(mix(track(0, 250, 20, 750, 60), track(1, 0, 100)).mTrackMixes);
    // At 8000 Hz, index 4000 is 500 ms, halfway between 0.2 at 250 ms and 0.6 at 750 ms, giving
    // 0.4; index 1000 is 125 ms, before the first point, so 0.2; index 7000 is 875 ms, after the
    // last point, so 0.6.
    assertEquals(0.4f, ramped.getScaleFactor(0, 4000), 1e-5f);
    assertEquals(0.2f, ramped.getScaleFactor(0, 1000), 1e-5f);
    assertEquals(0.6f, ramped.getScaleFactor(0, 7000), 1e-5f);
    ramped.start();
    ramped.stopDecoding(); // what is queued is read, then nothing more comes
    while (ramped.readTrackData() != null) { }
    ramped.close();

    AudioExtractor source = new AudioExtractor(rec.getPath(), "source");
    String out = new File(dir, "out/two.wav").getPath();
    AudioWriter writer = new AudioWriter(out, source);
    // Track 0's three frames are held while track 1 has none, so 0 comes back.
    assertEquals(0, writer.write(0, new float[] {0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f}));
    assertEquals(4, writer.write(1, new float[] {-0.1f, -0.2f}));
    assertEquals(8, writer.write(1, new float[] {-0.3f, -0.4f, -0.5f, -0.6f, -0.7f, -0.8f}));
    writer.finish();
    source.close();

    AudioExtractor written = new AudioExtractor(out, "written");
    assertEquals(2, written.getTrackCount());
    short[][] data = new short[2][];
    written.start();
    for (AudioExtractor.TrackData d; (d = written.readTrackData()) != null; ) data[d.mTrack] = d.mData;
    // Having read to the end, seeking to 0 and starting again yields data once more.
    written.doTheSeek(0); // read to the end, then from the start again
    written.start();
    assertNotNull(written.readTrackData());
    written.close();
    for (int i = 0; i < 6; i++) {
      // Each step of 0.1 full scale is about 3277, with a tolerance of 2.
      assertEquals((i + 1) * 3277, data[0][i], 2);
      assertEquals(-(i + 1) * 3277, data[1][i], 2);
    }
    // Track 0 has only three frames to pair with, so track 1's fourth frame, -0.7 and -0.8, does
    // not reach the file.
    assertEquals(6, data[1].length);
  }

  @Test
  public void samplesStoreGivesPeakLevelsWithinClampedIndexes() {
    SamplesStore store = new SamplesStore("/x/levels.wav", 1, new int[] {1000}, new int[] {1}, RuntimeEnvironment.getApplication());
    short[] samples = new short[1500];
    for (int i = 0; i < samples.length; i++) samples[i] = (short) (i < 500 ? 3277 : -32767);
    // Samples 0..499 are at 3277, about 0.1 full scale, and the rest are at full negative scale.
    store.processRawSamples(0, samples);
    store.flush();
    // A negative start is raised to 0, and -1 as the end means up to the last level.
    List<Float> all = store.getWaveformData(0, 100, -4, -1);
    assertEquals(15, all.size());
    // Level 4 is still at 0.1: 20·log10(0.1)/2 = -10 dB; level 5 is at full scale, 0 dB.
    assertEquals(-10f, all.get(4), 0.01f);
    assertEquals(0f, all.get(5), 0.01f);
    // An end of 99 is lowered to the last index, 14.
    assertEquals(all.subList(12, 15), store.getWaveformData(0, 100, 12, 99));
    // A start after the end gives an empty list rather than an error.
    assertTrue(store.getWaveformData(0, 100, 9, 3).isEmpty());
    assertEquals(List.of(0f, 0f), store.getWaveformData(0, 1000, 0, -1));
    assertEquals(150, store.getWaveformData(0, 10, 0, -1).size());
    // An interval of 50 is rejected with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> store.getWaveformData(0, 50, 0, -1));

    store.installWorkingSamples(); // cleaned through another store: the markers of the path go
    new SamplesStore("/y/other.wav", 1, new int[] {1000}, new int[] {1}, RuntimeEnvironment.getApplication())
        .cleanSamples("/x/levels.wav", 1);
    // Cleaning "/x/levels.wav" through a store for another path still clears this store's data for
    // track 0.
    assertFalse(store.hasAllDataFor(0));
  }
}
