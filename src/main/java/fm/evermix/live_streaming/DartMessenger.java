// SKELETON: replaced by the live-streaming work
package fm.evermix.live_streaming;
public class DartMessenger {
    public enum EventType { MIXBOX_CONNECTED, MIXBOX_DISCONNECTED, MIXBOX_AUDIO_INPUT_AVERAGE_POWER, LIVE_STREAM_DISCONNECTED }
    public void send(EventType eventType, Object description) { }
}
