// Stand-in for the RTMP streaming library's microphone-data callback (the library is not here).
package com.pedro.encoder.input.audio;

import com.pedro.encoder.Frame;

public interface GetMicrophoneData {
  void inputPCMData(Frame frame);
}
