package fm.evermix.flutter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes the small recordings the tests use: 16-bit WAV, a 441 Hz sine on every channel. */
public final class TestAudio {
  /**
   * @param levels the sine's peak (0..1) per channel for the first half, then per channel for the
   *     second half, e.g. {0.1, 0.1, 0.8, 0.8} for a quiet then loud stereo file
   */
  public static File wav(File file, int sampleRate, int channels, int ms, double... levels) throws IOException {
    int frames = (int) ((long) sampleRate * ms / 1000);
    ByteBuffer data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < frames; i++) {
      double sine = Math.sin(2 * Math.PI * 441 * i / sampleRate);
      int half = i < frames / 2 ? 0 : channels;
      for (int c = 0; c < channels; c++) data.putShort((short) (levels[half + c] * 32767 * sine));
    }
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) channels).putInt(sampleRate).putInt(sampleRate * channels * 2)
        .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(data.capacity());
    file.getParentFile().mkdirs();
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.write(header.array());
      out.write(data.array());
    }
    return file;
  }
}
