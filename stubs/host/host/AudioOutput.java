// Stand-in for the phone's audio output behind AudioTrack, which Robolectric leaves out: a
// shadow whose write(short[]...) takes the samples at the track's pace, keeping about 100 ms
// ahead, as a device's output would. What it took is kept in `received` for tests.
package host;

import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioOutput extends ShadowAudioTrack {
  public static final List<short[]> received = Collections.synchronizedList(new ArrayList<>());

  @RealObject AudioTrack track;
  private long due;

  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    received.add(Arrays.copyOfRange(data, offset, offset + size));
    long now = System.nanoTime();
    due = Math.max(due, now) + size * 1_000_000_000L / track.getChannelCount() / track.getSampleRate();
    long ms = (due - now) / 1_000_000 - 100;
    if (ms > 0) {
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    return size;
  }
}
