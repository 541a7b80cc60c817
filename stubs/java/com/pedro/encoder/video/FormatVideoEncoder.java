// Stand-in for the RTMP streaming library's video-encoder input formats (the library is not here).
package com.pedro.encoder.video;

public enum FormatVideoEncoder {
  SURFACE
}
