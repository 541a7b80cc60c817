/*
 * Checks WrappedEvermixPlayer's rules on range, completion and release without real audio. The
 * Player subclass turns seeks, play, pause and mix writes into entries of a shared log, and the
 * PlayerHost logs each callback. Each assertion therefore compares the ordered log with the
 * expected calls, and taken() returns and clears the log so that each check sees only what
 * happened since the previous one. Two tests use the real extractor and native library to cover
 * overlapping seeks and re-preparing.
 */
package app.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import fm.evermix.audioplayerutils.TrackMixer;
import fm.evermix.audioutils.AudioExtractor;
import fm.evermix.audioutils.AudioMix;
import fm.evermix.flutter.TestAudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
  /**
   * Shared by Player, host and TrackMixer; it holds Strings for calls and short arrays for written
   * mixes.
   */
  final List<Object> log = new ArrayList<>();

  /** A player at a set position in a 3000 ms recording, logging what it is told. */
  class Player extends EvermixPlayer {
    int position;
    int duration = 3000;

    @Override public int getCurrentPosition() { return position; }
    @Override public int getDuration() { return duration; }
    @Override public void seekTo(int ms) { log.add("seek " + ms); }
    @Override public void play() { log.add("play"); }
    @Override public void pauseDecoding() { log.add("pause"); }
    /**
     * Returns the full length, so every mix counts as entirely written.
     */
    @Override public int writeMix(short[] mix) { log.add(mix); return mix.length; }
  }

  final PlayerHost host = new PlayerHost() {
    public void handleSeekComplete(WrappedPlayer p) { log.add("seekComplete"); }
    public void handleCompletion(WrappedPlayer p) { log.add("complete"); }
    public void handleDuration(String id, int duration) { log.add("duration " + duration); }
    public void handleIsPlaying(WrappedPlayer p) { log.add("playing"); }
  };

  /**
   * Attaches the logging player directly and marks it unreleased, so tests start from a
   * loaded-looking player without preparing.
   */
  WrappedEvermixPlayer wrapped(Player player) {
    WrappedEvermixPlayer w = new WrappedEvermixPlayer(host, "p");
    w.player = player;
    w.released = false;
    return w;
  }

  String taken() {
    String s = log.toString();
    log.clear();
    return s;
  }

  @Test
  public void clampsToTheRangeAndCompletesNearTheEnd() {
    Player player = new Player();
    WrappedEvermixPlayer w = wrapped(player);
    player.duration = 0; // not known before preparing
    w.seekTo(2500); // held
    assertTrue(w.play()); // while preparing nothing is known, so nothing is complete
    assertEquals(0, w.getPosition());
    w.pause();
    assertEquals("[pause]", taken());
    player.duration = 3000;
    // onPrepared reports the duration first and only then applies the seek held since 2500 was
    // requested.
    w.onPrepared(player);
    assertEquals("[duration 3000, seek 2500]", taken());

    // With range 500..2000, the two calls together log two seeks to 500, because a request for 100
    // is raised to the range start.
    w.updateRange(500, 2000);
    w.seekTo(100);
    assertEquals("[seek 500, seek 500]", taken());
    // 2200 lies past the range end of 2000, so completion is reported and the player is parked at
    // 2000.
    w.seekTo(2200);
    assertEquals("[complete, seek 2000]", taken());

    player.position = 1960; // within 50 ms of the end
    assertFalse(w.play());
    assertEquals("[complete]", taken());
    player.position = 1900;
    // At 1900 the player is 100 ms from the end, which is outside the 50 ms margin, so play
    // proceeds and host.handleIsPlaying is told.
    assertTrue(w.play());
    assertEquals("[play, playing]", taken());
    // A position past the end reads as the 2000 ms end, and that read also logs two pauses and a
    // completion and leaves the wrapper released.
    player.position = 2100;
    assertEquals(2000, w.getPosition());
    assertEquals("[pause, pause, complete]", taken());
    assertTrue(w.released);
    w.onCompletion(player); // the extraction thread's own end, once more
    // Once released, the wrapper ignores a further completion, so the host is not told twice.
    assertEquals("[]", taken());
  }

  @Test
  public void aReleasedPlayerKeepsTheRangeForTheNext() {
    WrappedEvermixPlayer w = new WrappedEvermixPlayer(host, "p"); // no source yet
    // setMix without a player still stores the range: 300 is kept to seek to after preparing, and
    // 800 is kept as the end.
    w.setMix(new AudioMix(PlaybackTest.mix(true)));
    assertEquals(0, w.getPosition());
    assertEquals(0, w.getDuration());
    assertEquals(300, w.seekOnPrepare);
    assertEquals(800, w.getEffectiveEnd());
    assertEquals("[]", taken());
  }

  @Test
  public void stopReleasesOnlyInReleaseMode() {
    // Runs for every ReleaseMode; prepared is forced so that play reaches the player.
    for (ReleaseMode mode : ReleaseMode.values()) {
      WrappedEvermixPlayer w = wrapped(new Player());
      w.setReleaseMode(mode);
      w.prepared = true;
      w.play();
      w.stop();
      // Only RELEASE mode releases on stop, yet every mode leaves the player not playing.
      assertEquals(mode == ReleaseMode.RELEASE, w.released);
      assertFalse(w.isPlaying());
    }
  }

  @Test
  public void mixesTwoTracks() {
    TrackMixer side = new TrackMixer() {
      @Override public int writeMix(short[] mix) { log.add(mix); return mix.length; }
    };
    // Track 0's four shorts are held while track 1 has nothing, so 0 is returned.
    assertEquals(0, side.mixData(0, new short[] {1, 2, 3, 4}));
    // The output frame is track 0's frame followed by track 1's frame: 1,2 then 5,6, four shorts
    // in total.
    assertEquals(4, side.mixData(1, new short[] {5, 6})); // one frame each, side by side
    // Track 0's held 3,4 pair with 7,8 to form the second written mix.
    assertEquals(4, side.mixData(1, new short[] {7, 8, 9, 10})); // track 0's rest was kept
    // Track number 2 has no slot here and gets -1.
    assertEquals(-1, side.write(2, new short[2]));
    assertArrayEquals(new short[] {1, 2, 5, 6}, (short[]) log.get(0));
    assertArrayEquals(new short[] {3, 4, 7, 8}, (short[]) log.get(1));

    log.clear();
    Player player = new Player(); // half level each, summed into stereo
    player.mixData(0, new short[] {100, -200, 30000, 401});
    player.mixData(1, new short[] {50, 60, 30000, 81, 7, 7});
    // Each sample is halved with integer division before summing: 100/2 + 50/2 = 75, -200/2 + 60/2
    // = -70, 30000/2 + 30000/2 = 30000, 401/2 + 81/2 = 200 + 40 = 240; track 1's extra frame 7,7
    // has no partner and is not written.
    assertArrayEquals(new short[] {75, -70, 30000, 240}, (short[]) log.get(0));
  }

  @Test
  public void aSeekDuringASeekIsDoneAfterIt() throws Exception {
    // The real AudioExtractor below needs the native library.
    System.loadLibrary("native-lib");
    File wav = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.wav");
    EvermixPlayer player = new EvermixPlayer();
    player.extractor = new AudioExtractor(TestAudio.wav(wav, 8000, 2, 1000, 0, 0, 0, 0).getPath(), "t");
    // Both seeks must report completion, so the second one is not dropped.
    CountDownLatch seeks = new CountDownLatch(2);
    player.setSeekListener(p -> seeks.countDown());
    synchronized (player.extractor) { // the first seek is under way when the second comes
      player.seekTo(200);
      player.seekTo(700);
      Thread.sleep(100);
    }
    assertTrue(seeks.await(2, TimeUnit.SECONDS));
    // The position ends where the later seek asked.
    assertEquals(700, player.getCurrentPosition());
    player.releaseExtractor();

    Semaphore prepared = new Semaphore(0); // preparing again releases the old AudioTrack
    player.setPreparedListener(p -> prepared.release());
    player.setPath(wav.getPath());
    player.prepareAsync();
    assertTrue(prepared.tryAcquire(2, TimeUnit.SECONDS));
    AudioTrack first = player.audioTrack;
    // Preparing again while the first AudioTrack exists; afterwards the old track must be
    // uninitialized and the new one initialized.
    player.prepareAsync();
    assertTrue(prepared.tryAcquire(2, TimeUnit.SECONDS));
    assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
    assertEquals(AudioTrack.STATE_INITIALIZED, player.audioTrack.getState());
    player.releaseExtractor();
  }
}
