// Stand-in for the RTMP streaming library's frame (the library is not here): a slice of PCM bytes.
package com.pedro.encoder;

public class Frame {
  public final byte[] buffer;
  public final int offset;
  public final int size;

  public Frame(byte[] buffer, int offset, int size) {
    this.buffer = buffer;
    this.offset = offset;
    this.size = size;
  }
}
