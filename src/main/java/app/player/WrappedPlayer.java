/*
 * Abstract contract a host uses to drive one player: source, mix range, position and seek, play,
 * pause, stop, release, rate, looping and release mode. A static helper compares nullable values.
 */
package app.player;

import fm.evermix.audioutils.AudioMix;

// abstract class for a player
public abstract class WrappedPlayer {

    public abstract int getPosition();

    public abstract void setLooping(boolean looping);

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract String getPlayerId();

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract boolean play();

    public abstract void release();

    public abstract void seekTo(int startPosition);

    public abstract void setMix(AudioMix audioMix);

    public abstract void setReleaseMode(ReleaseMode releaseMode);

    public abstract void setSource(String uri, boolean prepareAsync);

    public abstract void setRate(double rate);

    public abstract void stop();

    // null-safe equality
    public static boolean objectsEqual(Object a, Object b) {
        // Example: (null, null) is true, (null, "a") is false, and ("a", null) falls to equals.
        return a == null && b == null || a != null && a.equals(b);
    }
}
