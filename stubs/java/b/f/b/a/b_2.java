// SKELETON: replaced by the live-streaming work
package b.f.b.a;
import android.content.Context;
import android.view.Surface;
public class b_2 {
  public b_2(Context context) { }
  public void c() { }
  public void f(int width, int height) { }
  public void g(int rotation) { }
  public void h() { }
  public void a(Surface surface) { }
  public Surface b() { return null; }
  public void e() { }
  public void i() { }
}
