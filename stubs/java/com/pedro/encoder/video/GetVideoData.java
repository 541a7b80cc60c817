// Stand-in for the RTMP streaming library's video-data callback (the library is not here).
package com.pedro.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface GetVideoData {
  void onSpsPps(ByteBuffer sps, ByteBuffer pps);

  void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps);

  void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info);

  void onVideoFormat(MediaFormat mediaFormat);
}
