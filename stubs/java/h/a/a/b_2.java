// Stand-in for the RTMP streaming library's connection callback (the library is not here).
package h.a.a;

public interface b_2 {
  void onConnectionSuccessRtmp();

  void onConnectionFailedRtmp(String reason);

  void onNewBitrateRtmp(long bitrate);

  void onDisconnectRtmp();

  void onAuthErrorRtmp();

  void onAuthSuccessRtmp();
}
