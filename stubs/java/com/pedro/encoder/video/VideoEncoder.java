// Stand-in for the RTMP streaming library's H.264 video encoder (the library is not here): it keeps
// the size and rotation and gives an input Surface; while started it emits a small frame at its
// frame rate, standing in for the camera's frames encoded.
package com.pedro.encoder.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoEncoder {
  private final GetVideoData callback;
  private int width;
  private int height;
  private int fps;
  private int rotation;
  private Surface surface;
  private Thread thread;

  public VideoEncoder(GetVideoData callback) {
    this.callback = callback;
  }

  public boolean prepareVideoEncoder(int width, int height, int fps, int bitRate, int rotation, boolean hardwareRotation, int iFrameInterval, FormatVideoEncoder format, int avcProfile, int avcProfileLevel) {
    this.width = width;
    this.height = height;
    this.fps = fps;
    this.rotation = rotation;
    surface = new Surface(new SurfaceTexture(0));
    return true;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getRotation() {
    return rotation;
  }

  public Surface getInputSurface() {
    return surface;
  }

  public synchronized void start() {
    final long start = System.nanoTime();
    thread = new Thread() {
      public void run() {
        while (!isInterrupted()) {
          try {
            Thread.sleep(1000 / fps);
          } catch (InterruptedException e) {
            return;
          }
          MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
          info.set(0, 16, (System.nanoTime() - start) / 1000, 0);
          callback.getVideoData(ByteBuffer.allocate(16), info);
        }
      }
    };
    thread.start();
  }

  public synchronized void stop() {
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
  }

  public void reset() {
    stop();
  }
}
