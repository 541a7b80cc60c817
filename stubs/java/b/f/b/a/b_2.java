// Stand-in for the RTMP streaming library's off-screen GL thread (the library is not here): it owns
// the Surface that the camera would draw to, which it would render rotated onto the encoder's.
package b.f.b.a;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

public class b_2 {
  private Surface surface;

  public b_2(Context context) {
  }

  public void c() {
    surface = new Surface(new SurfaceTexture(0));
  }

  public void f(int width, int height) {
  }

  public void g(int rotation) {
  }

  public void h() {
  }

  public void a(Surface surface) {
  }

  public Surface b() {
    return surface;
  }

  public void e() {
  }

  public void i() {
  }
}
