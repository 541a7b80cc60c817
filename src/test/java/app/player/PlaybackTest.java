/*
 * Drives the audioplayers method channel end to end with generated WAV files. It checks what the
 * player reports back to the Dart side and which samples reach AudioOutput. One test runs in
 * sequence: load and play, pause, seek twice, play a restricted mix range with one track muted,
 * release and play again, and finally point at a file that is written only after setUrl. Each step
 * starts from the player state the previous step left, so the steps cannot be reordered freely.
 * The helpers build channel arguments, read Integer values from recorded Dart calls, and measure
 * peaks.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.evermix.flutter.DartSide;
import fm.evermix.flutter.TestAudio;

import host.AudioOutput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Each test instance gets its own harness; its activity supplies the files directory, and it
   * records every call the plugin makes to Dart.
   */
  DartSide dart = DartSide.start();

  @Test
  public void playsTwoTracksThroughTheChannel() throws Exception {
    // two stereo tracks at 0.2 and 0.6, both 0.8 after 1000 ms
    File wav = TestAudio.wav(new File(dart.activity.getFilesDir(), "two.wav"), 44100, 4, 2000,
        .2, .2, .6, .6, .8, .8, .8, .8);
    // Cleared so that peak() sees only buffers written from this point on.
    AudioOutput.received.clear();
    call("setUrl", "url", wav.getPath());
    call("play", null, null);
    // Three position updates show that playback is advancing, and comparing the first with the
    // third then shows that the position grows.
    assertTrue(DartSide.waitFor(() -> dart.callsOf("audio.onCurrentPosition").size() >= 3, 3000));
    call("pause", null, null);
    assertEquals(2000, value(dart.callsOf("audio.onDuration").get(0)));
    List<DartSide.Call> positions = dart.callsOf("audio.onCurrentPosition");
    assertTrue(value(positions.get(0)) < value(positions.get(2)));
    // Output samples are 16-bit, so a mixed level of 0.4 is about 0.4 × 32767 ≈ 13107; the delta
    // of 200 absorbs rounding.
    assertEquals(13107, peak(), 200); // (0.2 + 0.6) / 2
    Object paused = call("getCurrentPosition", null, null);
    // While paused, the reported position must stay the same across 300 ms.
    DartSide.pass(300);
    assertEquals(paused, call("getCurrentPosition", null, null));
    assertEquals(2000, call("getDuration", null, null));

    // The count is taken before seeking, so the wait below counts only these two completions; the
    // final position shows that the later seek to 100 wins over 1500.
    int seeks = dart.callsOf("audio.onSeekComplete").size();
    call("seek", "position", 1500);
    call("seek", "position", 100);
    assertTrue(DartSide.waitFor(() -> dart.callsOf("audio.onSeekComplete").size() == seeks + 2, 2000));
    assertEquals(100, call("getCurrentPosition", null, null));

    // 300..800 ms with track 1 off: track 0 alone, and only the first half
    AudioOutput.received.clear();
    // mix(true) restricts playback to 300..800 ms with only track 0 on, and applying it seeks to
    // 300, which is the third seek completion awaited next.
    call("setMix", "mix", mix(true));
    assertTrue(DartSide.waitFor(() -> dart.callsOf("audio.onSeekComplete").size() == seeks + 3, 2000));
    call("play", null, null);
    assertTrue(DartSide.waitFor(() -> !dart.callsOf("audio.onComplete").isEmpty(), 3000));
    // Track 0 alone at 0.2 gives about 0.2 × 32767 ≈ 6553.
    assertEquals(6553, peak(), 200);
    int shorts = 0;
    for (short[] s : new ArrayList<>(AudioOutput.received)) shorts += s.length;
    // 500 ms of stereo output at 44100 Hz is 0.5 × 44100 × 2 = 44100 shorts, with a 10% tolerance.
    assertEquals(44100, shorts, 4410);

    // After release, play must still work: new position updates appear, so play loads the source
    // again.
    call("release", null, null);
    call("play", null, null);
    int polled = dart.callsOf("audio.onCurrentPosition").size();
    assertTrue(DartSide.waitFor(() -> dart.callsOf("audio.onCurrentPosition").size() > polled, 3000));
    call("setMix", "mix", mix(false)); // every track off stops it; one back on, it plays on
    call("setMix", "mix", mix(true));
    call("play", null, null);
    // A second completion shows that turning every track off and then one back on does not prevent
    // playback; the onDuration count of 2 shows that release led to exactly one new prepare.
    assertTrue(DartSide.waitFor(() -> dart.callsOf("audio.onComplete").size() == 2, 3000));
    assertEquals(2, dart.callsOf("audio.onDuration").size());

    File late = new File(dart.activity.getFilesDir(), "late.wav"); // not there yet: play prepares again
    call("setUrl", "url", late.getPath());
    // Gives the prepare for the absent file time to fail before the file exists.
    DartSide.pass(100);
    TestAudio.wav(late, 44100, 2, 1000, .5, .5, .5, .5);
    call("play", null, null);
    // A third onDuration shows that play prepared again once the file was there.
    assertTrue(DartSide.waitFor(() -> dart.callsOf("audio.onDuration").size() == 3, 3000));
  }

  /**
   * Every call is addressed to player id "p"; when key is null, the map gains a null key mapped to
   * null, which HashMap allows.
   */
  Object call(String method, String key, Object value) {
    Map<String, Object> args = new HashMap<>();
    args.put("playerId", "p");
    args.put(key, value);
    return dart.call("xyz.luan/audioplayers", method, args).value;
  }

  /**
   * Unboxes the Integer "value" argument of a recorded call; a missing value throws
   * NullPointerException, and another type throws ClassCastException.
   */
  static int value(DartSide.Call call) {
    return (Integer) ((Map<?, ?>) call.arguments).get("value");
  }

  /**
   * Returns the largest absolute sample over every buffer AudioOutput received, iterating a copy
   * of the list; a sample of -32768 yields 32768 because Math.abs works on int.
   */
  static int peak() {
    int peak = 0;
    for (short[] s : new ArrayList<>(AudioOutput.received)) for (short v : s) peak = Math.max(peak, Math.abs(v));
    return peak;
  }

  /**
   * Builds the setMix map for a 2000 ms recording played from 300 to 800 ms, with each of two
   * tracks at a constant volume of 1.0 from time 0; only track 0 can be enabled, and only when on
   * is true. PlayerRulesTest uses it too.
   */
  static Map<String, Object> mix(boolean on) {
    ArrayList<Object> tracks = new ArrayList<>();
    for (int t = 0; t < 2; t++) {
      Map<String, Object> point = new HashMap<>();
      point.put("time", 0);
      point.put("volume", 1.0);
      ArrayList<Object> points = new ArrayList<>();
      points.add(point);
      Map<String, Object> track = new HashMap<>();
      track.put("trackNumber", t);
      track.put("enabled", on && t == 0);
      track.put("volumePoints", points);
      tracks.add(track);
    }
    Map<String, Object> mix = new HashMap<>();
    mix.put("duration", 2000);
    mix.put("startTime", 300);
    mix.put("endTime", 800);
    mix.put("tracks", tracks);
    return mix;
  }
}
