// Stand-in for the RTMP streaming library's AAC-data callback (the library is not here).
package b.f.a.e;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface b_2 {
  void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info);

  void onAudioFormat(MediaFormat mediaFormat);
}
