/*
 * Exercises the USB audio capture plugin over its channel with a Mixbox attached and detached
 * through the host helpers. A device is plugged in and the permission answer is awaited; then the
 * engine is initialised, levels are read, WAV and M4A files are recorded together, and both files
 * are reopened through the audio_file channel to check track count and length. One test reaches
 * into AudioCapturePlugin.mInstance.mUsbRecorder to check that the engine opens once per device
 * and starts again after the device is lost.
 */
package fm.evermix.audio_capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;

import fm.evermix.flutter.DartSide;

import host.Mixbox;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCapturePluginTest {
  static final String CHANNEL = "fm.evermix/audio_capture";

  DartSide dart = DartSide.start();
  /**
   * Declared after dart because field initializers run in order and this one reads dart.activity.
   */
  Context context = dart.activity.getApplicationContext();

  Object call(String method) {
    return call(method, null);
  }

  /**
   * Any reply carrying an error code fails the test before the value is returned.
   */
  Object call(String method, Object args) {
    DartSide.Reply reply = dart.call(CHANNEL, method, args);
    assertEquals(null, reply.errorCode);
    return reply.value;
  }

  /**
   * Every recording uses quality 0.
   */
  Object doRecord(File file, int format) {
    return call("doRecord", Map.of("fileName", file.getPath(), "format", format, "quality", 0));
  }

  /**
   * Each plug-in must send exactly one deviceAttached to Dart before Mixbox.plugIn returns; after
   * 100 ms, canRecord must match the permission given.
   */
  void plugIn(boolean permitted) {
    int answers = dart.callsOf("deviceAttached").size();
    Mixbox.plugIn(context, permitted);
    assertEquals(answers + 1, dart.callsOf("deviceAttached").size());
    DartSide.pass(100);  // the person answers the permission request
    assertEquals(permitted, call("canRecord"));
  }

  @Test
  public void recordsTheMixboxToWavAndM4a() {
    plugIn(true);
    assertEquals(1, dart.callsOf("usbPermissionGranted").size());
    call("initialise");
    // Polled because the engine is set up asynchronously after initialise.
    assertTrue(DartSide.waitFor(() -> (Boolean) call("isSetupWithDevice"), 2000));
    DartSide.pass(100);
    List<?> power = (List<?>) call("getAveragePower");
    // One power value comes back for each of the four input channels.
    assertEquals(4, power.size());
    // A sine with peak p has an RMS of p/√2, which is 3.01 dB below 20·log10(p); channel 0 peaks
    // at 0.5, so it should read about -6.02 - 3.01 ≈ -9.03 dB, and each further channel is about 6
    // dB lower.
    for (int c = 0; c < 4; c++) {
      // the stand-in's sine peaks at 0.5, 0.25, 0.125, 0.0625: its power is 3 dB below
      assertEquals(20 * Math.log10(0.5 / (1 << c)) - 3.01, (Double) power.get(c), 0.3);
    }

    File wav = new File(context.getFilesDir(), "take.wav");
    File m4a = new File(context.getFilesDir(), "take.m4a");
    // Two recordings in different formats run at the same time from one session.
    assertEquals(true, doRecord(wav, UsbRecorder.AudioCaptureFormatWAV));
    assertEquals(true, doRecord(m4a, UsbRecorder.AudioCaptureFormatM4A320));
    DartSide.pass(1000);
    assertEquals(true, call("isRecording"));
    double seconds = (Double) call("getSessionTime");
    // About one second of session time after passing 1000 ms, within 0.2 s.
    assertEquals(1.0, seconds, 0.2);
    call("doStopConsuming");
    assertEquals(false, call("isRecording"));
    // Each file reopens with two tracks and a duration within 100 ms of the reported session time.
    for (File file : new File[] {wav, m4a}) {
      Map<?, ?> opened = (Map<?, ?>) dart.call("fm.evermix/audio_file", "open", Map.of("id", file.getName(), "filePath", file.getPath())).value;
      assertEquals(2, opened.get("trackCount"));
      assertEquals(seconds * 1000, ((Number) opened.get("duration")).doubleValue(), 100);
    }

    Mixbox.unplug(context);
    // Unplugging sends deviceLost once and leaves the recorder without a device.
    assertEquals(1, dart.callsOf("deviceLost").size());
    assertEquals(false, call("isSetupWithDevice"));
  }

  @Test
  public void recordsOnlyFromAPermittedMixbox() {
    File file = new File(context.getFilesDir(), "refused.wav");
    // With no device attached, both canRecord and doRecord refuse.
    assertEquals(false, call("canRecord"));
    assertEquals(false, doRecord(file, UsbRecorder.AudioCaptureFormatWAV));

    plugIn(false);
    assertEquals(0, dart.callsOf("usbPermissionGranted").size());
    assertEquals(false, doRecord(file, UsbRecorder.AudioCaptureFormatWAV));
    // A refused recording leaves no file behind.
    assertFalse(file.exists());
    Mixbox.unplug(context);

    plugIn(true);
    Mixbox.unplug(context);
    // Permission does not outlast the device: after a permitted Mixbox is unplugged, canRecord is
    // false again.
    assertEquals(false, call("canRecord"));
  }

  @Test
  public void opensTheDeviceOnceUntilItIsLost() {
    plugIn(true);
    UsbRecorder recorder = AudioCapturePlugin.mInstance.mUsbRecorder;
    AudioDeviceInfo device = recorder.mAudioDeviceManager.getUsbAudioDevices().firstElement();
    // a permitted mixbox gets the engine when it arrives
    assertTrue(DartSide.waitFor(recorder::isSetupWithDevice, 2000));
    assertTrue(recorder.doRecord(new File(context.getFilesDir(), "once.wav").getPath(), UsbRecorder.AudioCaptureFormatWAV, 0));

    // the same device again: the engine keeps running and recording
    recorder.initialiseForDevice(device);
    DartSide.pass(100);
    assertTrue(recorder.isRecording());
    // mInitialisedWithDevice holds the id of the device the engine runs on, which is unchanged by
    // the repeated initialise.
    assertEquals(device.getId(), recorder.mInitialisedWithDevice);

    // lost, then back: the engine stops, then starts again on it
    recorder.deviceLost();
    assertFalse(recorder.isSetupWithDevice());
    assertFalse(recorder.isRecording());
    recorder.initialiseForDevice(device);
    assertTrue(DartSide.waitFor(recorder::isSetupWithDevice, 2000));

    // its USB device gone before its audio input: nothing to open
    shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(recorder.mAudioDeviceManager.getUsbDevices().firstElement());
    recorder.deviceLost();
    recorder.initialiseForDevice(device);
    DartSide.pass(100);
    // Without its USB device, initialising for the audio device leaves the recorder not set up.
    assertFalse(recorder.isSetupWithDevice());
    Mixbox.unplug(context);
  }
}
