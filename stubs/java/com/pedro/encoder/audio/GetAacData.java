// Stand-in for the RTMP streaming library's AAC-data callback (the library is not here).
package com.pedro.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface GetAacData {
  void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info);

  void onAudioFormat(MediaFormat mediaFormat);
}
