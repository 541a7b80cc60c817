// Stand-in for the RTMP streaming library's H.264 video encoder (the library is not here): it keeps
// the size and rotation and gives an input Surface; while started it emits a small frame at its
// frame rate, standing in for the camera's frames encoded.
package b.f.a.h;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import java.nio.ByteBuffer;

public class c_2 {
  private final b_2 callback;
  private int width;
  private int height;
  private int fps;
  private int rotation;
  private Surface surface;
  private Thread thread;

  public c_2(b_2 callback) {
    this.callback = callback;
  }

  public boolean y(int width, int height, int fps, int bitRate, int rotation, boolean hardwareRotation, int iFrameInterval, a_2 format, int avcProfile, int avcProfileLevel) {
    this.width = width;
    this.height = height;
    this.fps = fps;
    this.rotation = rotation;
    surface = new Surface(new SurfaceTexture(0));
    return true;
  }

  public int x() {
    return width;
  }

  public int u() {
    return height;
  }

  public int w() {
    return rotation;
  }

  public Surface v() {
    return surface;
  }

  public synchronized void j() {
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

  public synchronized void l() {
    if (thread != null) {
      thread.interrupt();
      thread = null;
    }
  }

  public void z() {
    l();
  }
}
