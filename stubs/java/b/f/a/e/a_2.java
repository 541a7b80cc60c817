// SKELETON: replaced by the live-streaming work
package b.f.a.e;
public class a_2 {
  public a_2(b_2 callback) { }
  public boolean o(int bitRate, int sampleRate, boolean isStereo, int maxInputSize) { return true; }
  public void j() { }
  public void l() { }
  public void inputPCMData(b.f.a.c_2 frame) { }
}
