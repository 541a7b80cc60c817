// SKELETON: replaced by the live-streaming work
package h.a.a;
import android.media.MediaCodec;
import java.nio.ByteBuffer;
public class f_2 {
  public f_2(b_2 callback) { }
  public void D(int width, int height) { }
  public void E(String url) { }
  public void F() { }
  public void C(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) { }
  public void A(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) { }
}
