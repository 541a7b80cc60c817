// Stand-in for the RTMP streaming library's connection callback (the library is not here).
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {
  void onConnectionSuccessRtmp();

  void onConnectionFailedRtmp(String reason);

  void onNewBitrateRtmp(long bitrate);

  void onDisconnectRtmp();

  void onAuthErrorRtmp();

  void onAuthSuccessRtmp();
}
