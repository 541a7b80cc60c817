/*
 * Stop behaviour for wrapped players: RELEASE frees the player, others only pause.
 */
package app.player;

public enum ReleaseMode {
    RELEASE,
    LOOP,
    STOP
}
