// SKELETON: replaced by the live-streaming work
package b.f.a.h;
import android.view.Surface;
public class c_2 {
  public c_2(b_2 callback) { }
  public boolean y(int width, int height, int fps, int bitRate, int rotation, boolean hardwareRotation, int iFrameInterval, a_2 format, int avcProfile, int avcProfileLevel) { return true; }
  public int x() { return 0; }
  public int u() { return 0; }
  public int w() { return 0; }
  public Surface v() { return null; }
  public void j() { }
  public void l() { }
  public void z() { }
}
