// Stand-in for the RTMP streaming library's off-screen GL thread (the library is not here): it owns
// the Surface that the camera would draw to, which it would render rotated onto the encoder's.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

public class OffScreenGlThread {
  private Surface surface;

  public OffScreenGlThread(Context context) {
  }

  public void init() {
    surface = new Surface(new SurfaceTexture(0));
  }

  public void setEncoderSize(int width, int height) {
  }

  public void setRotation(int rotation) {
  }

  public void start() {
  }

  public void addMediaCodecSurface(Surface surface) {
  }

  public Surface getSurface() {
    return surface;
  }

  public void removeMediaCodecSurface() {
  }

  public void stop() {
  }
}
