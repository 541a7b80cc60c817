// Stand-in for the RTMP streaming library's FLV muxer and RTMP sender (the library is not here):
// start(url) connects a TCP socket to the URL's host and port (no RTMP handshake) and reports
// success or failure; then a metadata packet with the video size, and each video (sendVideo) and
// audio (sendAudio) packet, go to the socket as FLV-like tags: type (18 metadata, 9 video,
// 8 audio), size, time in ms, bytes.
// The server closing or breaking the connection reports a disconnect; stop() closes the socket.
package net.ossrs.rtmp;

import android.media.MediaCodec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

public class SrsFlvMuxer {
  private final ConnectCheckerRtmp callback;
  private int width;
  private int height;
  private Socket socket;
  private DataOutputStream out;

  public SrsFlvMuxer(ConnectCheckerRtmp callback) {
    this.callback = callback;
  }

  public void setVideoResolution(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void start(final String url) {
    new Thread() {
      public void run() {
        Socket s;
        try {
          URI uri = new URI(url);
          s = new Socket(uri.getHost(), uri.getPort() == -1 ? 1935 : uri.getPort());
          synchronized (SrsFlvMuxer.this) {
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
            write(18, ByteBuffer.allocate(8).putInt(width).putInt(height).flip(), 0);
          }
        } catch (Exception e) {
          callback.onConnectionFailedRtmp("Connection to " + url + " failed: " + e.getMessage());
          return;
        }
        callback.onConnectionSuccessRtmp();
        try {
          while (s.getInputStream().read() != -1) {
          }
        } catch (IOException e) {
        }
        boolean lost;
        synchronized (SrsFlvMuxer.this) {
          lost = socket == s;
        }
        if (lost) {
          callback.onDisconnectRtmp();
        }
      }
    }.start();
  }

  public synchronized void stop() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
      }
      socket = null;
    }
  }

  public void sendVideo(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
    write(9, h264Buffer, info.presentationTimeUs);
  }

  public void sendAudio(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
    write(8, aacBuffer, info.presentationTimeUs);
  }

  private synchronized void write(int type, ByteBuffer data, long timeUs) {
    if (socket == null) {
      return;
    }
    try {
      out.writeByte(type);
      out.writeInt(data.remaining());
      out.writeInt((int) (timeUs / 1000));
      out.write(data.array(), data.arrayOffset() + data.position(), data.remaining());
      out.flush();
    } catch (IOException e) {
      // The reading side reports the broken connection.
    }
  }
}
