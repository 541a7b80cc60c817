/*
 * Runs a whole stream through the plugin's channel, with a local server socket standing in for the
 * RTMP server. The test checks that priming fails while the audio engine has lost the mixbox and
 * succeeds after re-initialising. It then checks that the server receives both record types it
 * waits for, and that closing the server's socket is reported to Dart.
 */
package fm.evermix.live_streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.evermix.audio_capture.AudioCapturePlugin;
import fm.evermix.audio_capture.UsbRecorder;
import fm.evermix.flutter.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamingTest {
  static final String CHANNEL = MethodCallHandlerImpl.CHANNEL;

  @Test
  public void streamsTheMixboxToTheServer() throws Exception {
    // Port 0 lets the system pick a free port, which the url below uses. A backlog of 1 suffices
    // for the single connection.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    DartSide dart = DartSide.start();
    host.Mixbox.plugIn(dart.activity, true);
    assertTrue(DartSide.waitFor(() -> !dart.callsOf("usbPermissionGranted").isEmpty(), 2000));
    Map<String, Object> args = new HashMap<>();
    args.put("url", "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/key");
    args.put("rotation", 0);
    // the engine not on the mixbox: no stream yet, and mixbox_connected once it is
    UsbRecorder recorder = AudioCapturePlugin.mInstance.mUsbRecorder;
    assertTrue(DartSide.waitFor(recorder::isSetupWithDevice, 2000));
    recorder.deviceLost();
    assertEquals(false, dart.call(CHANNEL, "primeWithStreamUrl", args).value);
    dart.call("fm.evermix/audio_capture", "initialise", null);
    assertTrue(DartSide.waitFor(() -> !dart.callsOf("mixbox_connected").isEmpty(), 2000));
    assertEquals(true, dart.call(CHANNEL, "primeWithStreamUrl", args).value);
    assertEquals(2, dart.callsOf("mixbox_connected").size());

    dart.call(CHANNEL, "start", null);
    server.setSoTimeout(5000);
    Socket socket = server.accept();
    socket.setSoTimeout(5000);
    DataInputStream in = new DataInputStream(socket.getInputStream());
    Set<Integer> types = new HashSet<>();
    // Each record is read as a type byte and a big-endian length, then its body and 4 more bytes
    // are skipped. Reading stops once types 8 and 9 have both arrived, and a stalled stream fails
    // after the 5 s socket timeout.
    while (!types.contains(8) || !types.contains(9)) {
      types.add((int) in.readByte());
      in.skipBytes(in.readInt() + 4);
    }
    assertTrue(DartSide.waitFor(() -> !dart.callsOf("onConnectionSuccess").isEmpty(), 5000));
    assertTrue(dart.callsOf("mixbox_audio_input_average_power").size() > 0);

    socket.close();
    // Closing the server's end must reach Dart as live_stream_disconnected within 5 s, before
    // release tears the streamer down.
    assertTrue(DartSide.waitFor(() -> !dart.callsOf("live_stream_disconnected").isEmpty(), 5000));
    dart.call(CHANNEL, "release", null);
    host.Mixbox.unplug(dart.activity);
    server.close();
  }
}
