// Stand-in for the RTMP streaming library's AAC audio encoder (the library is not here): no
// encoding; it hands each PCM frame on as its "AAC" data, timed from the encoder's start.
package com.pedro.encoder.audio;

import android.media.MediaCodec;

import com.pedro.encoder.Frame;

import java.nio.ByteBuffer;

public class AudioEncoder {
  private final GetAacData callback;
  private volatile long startNanos = System.nanoTime();

  public AudioEncoder(GetAacData callback) {
    this.callback = callback;
  }

  public boolean prepareAudioEncoder(int bitRate, int sampleRate, boolean isStereo, int maxInputSize) {
    return true;
  }

  public void start() {
    startNanos = System.nanoTime();
  }

  public void stop() {
  }

  public void inputPCMData(Frame frame) {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    info.set(0, frame.size, (System.nanoTime() - startNanos) / 1000, 0);
    callback.getAacData(ByteBuffer.wrap(frame.buffer, frame.offset, frame.size).slice(), info);
  }
}
