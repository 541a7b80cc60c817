// SKELETON: replaced by the playback work
package app.player;
public interface PlayerHost {
    void handleSeekComplete(WrappedPlayer player);
    void handleCompletion(WrappedPlayer player);
    void handleDuration(String playerId, int duration);
    void handleIsPlaying(WrappedPlayer player);
}
