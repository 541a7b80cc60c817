package app.player;

/**
 * What a WrappedEvermixPlayer reports to the plugin that hosts it. The calls come from the
 * player's own threads as well as the caller's.
 */
public interface PlayerHost {
    void handleSeekComplete(WrappedPlayer player);

    void handleCompletion(WrappedPlayer player);

    void handleDuration(String playerId, int duration);

    void handleIsPlaying(WrappedPlayer player);
}
