package fm.evermix.audio_capture;

/**
 * Receives the engine's 16-bit PCM while UsbRecorder streams; called on the engine's thread.
 */
public interface AudioEngineStreamHandler {
    int handleAudioFromNative(byte[] buffer, int size);
}
