// Stand-in for the RTMP streaming library's AAC audio encoder (the library is not here): no
// encoding; it hands each PCM frame on as its "AAC" data, timed from the encoder's start.
package b.f.a.e;

import android.media.MediaCodec;

import b.f.a.c_2;

import java.nio.ByteBuffer;

public class a_2 {
  private final b_2 callback;
  private volatile long startNanos = System.nanoTime();

  public a_2(b_2 callback) {
    this.callback = callback;
  }

  public boolean o(int bitRate, int sampleRate, boolean isStereo, int maxInputSize) {
    return true;
  }

  public void j() {
    startNanos = System.nanoTime();
  }

  public void l() {
  }

  public void inputPCMData(c_2 frame) {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    info.set(0, frame.size, (System.nanoTime() - startNanos) / 1000, 0);
    callback.getAacData(ByteBuffer.wrap(frame.buffer, frame.offset, frame.size).slice(), info);
  }
}
