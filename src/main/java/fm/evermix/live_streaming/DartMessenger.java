package fm.evermix.live_streaming;

import io.flutter.plugin.common.MethodChannel;

/**
 * Sends the live-streaming events to the Dart side as calls on the plugin's channel: the method is
 * the event type in lower case, the argument its description.
 */
public class DartMessenger {
    public enum EventType { MIXBOX_CONNECTED, MIXBOX_DISCONNECTED, MIXBOX_AUDIO_INPUT_AVERAGE_POWER, LIVE_STREAM_DISCONNECTED }

    public MethodChannel mChannel;

    public DartMessenger(MethodChannel channel) {
        mChannel = channel;
    }

    public void send(EventType eventType, Object description) {
        mChannel.invokeMethod(eventType.toString().toLowerCase(), description);
    }
}
