// Stand-in for the RTMP streaming library's microphone-data callback (the library is not here).
package b.f.a.f.a;

import b.f.a.c_2;

public interface a_2 {
  void inputPCMData(c_2 frame);
}
