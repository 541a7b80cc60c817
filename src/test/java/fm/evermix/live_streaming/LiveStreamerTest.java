/*
 * Exercises LiveStreamer directly, without its method channel. Each streamer gets a fixed 1280x720
 * camcorder profile, and its muxer is swapped for one that connects nowhere and records
 * resolutions and packets in muxed. The tests check the video bit-rate clamp, which surface each
 * rotation renders to, and that pause and stop cut the packet flow while resume restarts it. The
 * last two tests first plug in the mixbox with USB permission and initialise audio capture through
 * withMixbox.
 */
package fm.evermix.live_streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;

import fm.evermix.flutter.DartSide;

import net.ossrs.rtmp.SrsFlvMuxer;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamerTest {
  /** What reaches the muxer, which connects nowhere. */
  final List<String> muxed = Collections.synchronizedList(new ArrayList<>());

  LiveStreamer streamer(DartSide dart, int videoBitRate) {
    return streamer(dart, videoBitRate, true);
  }

  /**
   * The profile values are, in order: duration, quality, file format, video codec, the given video
   * bit rate, 30 fps, 1280x720, audio codec, 128000 b/s, 44100 Hz and 2 channels. Messages the
   * streamer sends over the "test" channel end up in dart's recorded calls.
   */
  LiveStreamer streamer(DartSide dart, int videoBitRate, boolean audio) {
    LiveStreamer streamer = new LiveStreamer(
        ShadowCamcorderProfile.createProfile(30, 1, 2, 2, videoBitRate, 30, 1280, 720, 3, 128000, 44100, 2),
        audio, dart.activity, new DartMessenger(new MethodChannel(dart.activity.getDartExecutor(), "test")), null);
    // The field is replaced before any priming, which keeps every stream here off the network.
    // start(url) does nothing, and the other overrides log to muxed.
    streamer.mSrsFlvMuxer = new SrsFlvMuxer(streamer) {
      public void setVideoResolution(int width, int height) { muxed.add(width + "x" + height); }
      public void start(String url) { }
      public void sendVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) { muxed.add("video"); }
      public void sendAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) { muxed.add("audio"); }
    };
    return streamer;
  }

  /**
   * Waiting for the plugin's usbPermissionGranted call means the permission answer has been
   * delivered before audio capture is initialised. The wait is limited to 2 s.
   */
  DartSide withMixbox() {
    DartSide dart = DartSide.start();
    host.Mixbox.plugIn(dart.activity, true);
    assertTrue(DartSide.waitFor(() -> !dart.callsOf("usbPermissionGranted").isEmpty(), 2000));
    dart.call("fm.evermix/audio_capture", "initialise", null);
    return dart;
  }

  @Test
  public void videoBitRateIsClamped() {
    DartSide dart = DartSide.start();
    LiveStreamer high = streamer(dart, 4000000);
    // A video bit rate of 4,000,000 b/s is held at 2,560,000, while the 1,000,000 below passes
    // through unchanged.
    assertEquals(2560000, high.mVideoBitRate);
    high.release();
    LiveStreamer low = streamer(dart, 1000000, false);
    assertEquals(1000000, low.mVideoBitRate);
    assertFalse(low.primeWithStreamUrl("rtmp://127.0.0.1/live/key", 0)); // no audio, no stream
    low.release();
  }

  @Test
  public void portraitRotationsUseTheGlSurfaceAndSwapTheSize() {
    DartSide dart = withMixbox();
    LiveStreamer streamer = streamer(dart, 4000000);
    for (int rotation : new int[] {0, 90, 270}) {
      assertTrue(streamer.primeWithStreamUrl("rtmp://127.0.0.1/live/key", rotation));
      // At rotation 0 the encoder's input surface is drawn to directly. At 90 and 270 drawing goes
      // through the off-screen GL thread's surface.
      assertSame(rotation == 0 ? streamer.mVideoEncoder.getInputSurface() : streamer.mOffScreenGlThread.getSurface(), streamer.getSurface());
      // muxed is cleared before start so the resolution check sees only this round's
      // setVideoResolution, for example 720x1280 for 90 after 1280x720 for 0.
      muxed.clear();
      streamer.start();
      assertTrue(muxed.contains(rotation == 0 ? "1280x720" : "720x1280"));
      // Each round stops the streamer before priming again with the next rotation.
      streamer.stop();
    }
    streamer.release();
    host.Mixbox.unplug(dart.activity);
  }

  @Test
  public void pauseAndResumeGateThePackets() {
    DartSide dart = withMixbox();
    LiveStreamer streamer = streamer(dart, 4000000);
    assertTrue(streamer.primeWithStreamUrl("rtmp://127.0.0.1/live/key", 0));
    streamer.start();
    assertTrue(DartSide.waitFor(() -> muxed.contains("audio") && muxed.contains("video"), 3000));
    streamer.pause();
    // The 100 ms after pause let packets already in flight land before the clear. The following
    // 300 ms must then bring none.
    DartSide.pass(100);
    muxed.clear();
    DartSide.pass(300);
    assertTrue(muxed.isEmpty());
    streamer.resume();
    assertTrue(DartSide.waitFor(() -> muxed.contains("audio") && muxed.contains("video"), 3000));
    streamer.stop();
    // The same check is made after stop: once stopping has settled, no packet arrives.
    DartSide.pass(100);
    muxed.clear();
    DartSide.pass(300);
    assertTrue(muxed.isEmpty());
    streamer.release();
    host.Mixbox.unplug(dart.activity);
  }
}
