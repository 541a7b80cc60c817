// Stand-in for the RTMP streaming library's video-encoder input formats (the library is not here).
package b.f.a.h;

public enum a_2 {
  SURFACE
}
