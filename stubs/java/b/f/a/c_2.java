// Stand-in for the RTMP streaming library's frame (the library is not here): a slice of PCM bytes.
package b.f.a;

public class c_2 {
  public final byte[] buffer;
  public final int offset;
  public final int size;

  public c_2(byte[] buffer, int offset, int size) {
    this.buffer = buffer;
    this.offset = offset;
    this.size = size;
  }
}
