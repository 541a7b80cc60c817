/*
 * Adapts an EvermixPlayer to the WrappedPlayer contract and reports duration, seek completion,
 * playback start and completion to a PlayerHost. The inner player is created on play or setSource
 * and discarded on release. The released, prepared and playing flags hold the state: play or seek
 * before preparing only records intent, and onPrepared applies it once the asynchronous prepare
 * ends. Positions are held between startPosition and an effective end, and completion fires when
 * seeking, polling or the stream reaches that end. Callbacks come on the inner player's worker
 * threads.
 */
package app.player;

import android.util.Log;

import fm.evermix.audioutils.AudioMix;

import java.io.IOException;

public class WrappedEvermixPlayer extends WrappedPlayer implements EvermixPlayer.PreparedListener, EvermixPlayer.CompletionListener, EvermixPlayer.SeekCompleteListener {
    public PlayerHost owner;
    public EvermixPlayer player;
    /**
     * Passed to setVolume for both channels, both when a player is created and when the rate
     * changes.
     */
    public double rate = 1;
    public String playerId;
    public String sourcePath;
    public boolean looping;
    public ReleaseMode releaseMode = ReleaseMode.RELEASE;

    /**
     * Starts true because no player exists yet; player is null whenever this is true.
     */
    public boolean released = true;
    public boolean prepared = false;
    /**
     * Intent to play, which may be true while still preparing; isPlaying masks that case.
     */
    public boolean playing = false;
    /**
     * A seek asked for before preparing ends, or -1 when there is none; onPrepared consumes it.
     */
    public int seekOnPrepare = -1;
    public int startPosition = 0; //ms
    /**
     * A value of zero or less means the end is the duration (see getEffectiveEnd).
     */
    public int endPosition = -1; //ms

    public WrappedEvermixPlayer(PlayerHost owner, String playerId) {
        this.owner = owner;
        this.playerId = playerId;
    }

    public void onSeekComplete(EvermixPlayer player) {
        owner.handleSeekComplete(this);
    }

    /**
     * Called on the extraction thread, so stop, and any release it triggers, runs there too.
     * getPosition calls it as well when it finds the end, so only a call while playing reports.
     * A prepare that failed calls it unprepared: the player is released, so play prepares again.
     */
    public synchronized void onCompletion(EvermixPlayer player) {
        if (!prepared) {
            release();
        }
        // stop or release clears playing, so a second completion, for example from getPosition
        // polling, returns here without reporting again.
        if (!playing) {
            return;
        }
        Log.d("M2mWrappedEvermixPlayer", "wrapped completion ");
        // extractAndPlay clears its extracting flag before calling this, so the pauseDecoding wait
        // inside stop ends at once on the extraction thread.
        stop();
        Log.d("M2mWrappedEvermixPlayer", "wrapped completion handleCompletion ... ");
        owner.handleCompletion(this);
    }

    public void onPrepared(EvermixPlayer player) {
        Log.i("M2mWrappedEvermixPlayer", "onPrepared shouldSeekTo " +seekOnPrepare);
        owner.handleDuration(playerId, player.getDuration());
        prepared = true;
        // seekTo now sees prepared and reaches the player: with seekOnPrepare 5000 and start 2000
        // it seeks to 5000, and with -1 it seeks to 2000.
        if (seekOnPrepare >= 0) {
            seekTo(seekOnPrepare);
            seekOnPrepare = -1;
        }
        else {
            seekTo(startPosition);
        }
        // A play() made during preparing left playing true, and playback starts here.
        if (playing) {
            startPlayback();
        }
    }

    @Override
    public int getPosition() {
        // Example: position 30000, endPosition -1 and duration 30000 give an end of 30000, so
        // completion fires and 30000 is returned.
        int position = getCurrentPosition();
        int endTime = getEffectiveEnd();
        // Polling the position of a prepared player also detects the end: it clamps to the end
        // time and fires completion.
        if (prepared && position >= endTime) {
            Log.d("M2mWrappedEvermixPlayer", "checkstop found complete");
            onCompletion(player);
            position = endTime;
        }
        return position;
    }

    @Override
    public void setLooping(boolean looping) {
        if (this.looping != looping) {
            this.looping = looping;
        }
    }

    @Override
    public int getCurrentPosition() {
        return released ? 0 : player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return released ? 0 : player.getDuration();
    }

    @Override
    public String getPlayerId() {
        return playerId;
    }

    @Override
    public boolean isPlaying() {
        return playing && prepared;
    }

    @Override
    public void pause() {
        if (playing) {
            playing = false;
            player.pauseDecoding();
        }
    }

    @Override
    public boolean play() {
        Log.d("M2mWrappedEvermixPlayer", "wrapped play " + "playing " +playing + " released " + released + " prepared " +prepared);
        if (!playing) {
            playing = true;
            // A released wrapper builds and prepares a new player, and onPrepared starts playback
            // because playing is already true. When the player is still preparing, nothing more is
            // done here.
            if (released) {
                released = false;
                player = createPlayer();
                applySource(sourcePath);
                startPreparing();
            }
            else if (prepared) {
                startPlayback();
            }
        }
        // startPlayback may have cleared playing near the end, so this can return false.
        return playing;
    }

    @Override
    public void release() {
        if (released) {
            return;
        }
        // pauseDecoding blocks until the extraction thread has ended.
        if (playing) {
            player.pause();
        }
        player.stop();
        player.reset();
        player = null;
        prepared = false;
        released = true;
        playing = false;
    }

    @Override
    public void seekTo(int position) {
        Log.d("M2mWrappedEvermixPlayer", "Asked to seek to " + position + " with start " +startPosition + " end " + endPosition);
        // Example: start 2000 and a request of 500 seek to 2000. The end clamp applies only once
        // prepared, because the duration is known only then.
        if (position < startPosition) {
            position = startPosition;
        }
        else if (prepared) {
            int end = getEffectiveEnd();
            // Seeking to or past the end pauses and reports completion at once, rather than
            // waiting for the stream to run out. Before preparing the end is not known: onPrepared
            // seeks again.
            if (position >= end) {
                pause();
                position = end;
                owner.handleCompletion(this);
            }
        }
        if (prepared) {
            player.seekTo(position);
        }
        else {
            Log.d("M2mWrappedEvermixPlayer", "Asked to seek when not prepared");
            // The start clamp has already been applied to the stored value.
            seekOnPrepare = position;
        }
    }

    @Override
    public void setMix(AudioMix audioMix) {
        if (audioMix != null) {
            // A released wrapper keeps only the range, for its next player.
            updateRange(audioMix.mStartTime, audioMix.mEndTime);
            if (!released) {
                player.applyMix(audioMix);
                // A mix with no track on stops the decoding, and so the playing.
                if (prepared && !player.playing) {
                    playing = false;
                }
            }
        }
    }

    @Override
    public void setReleaseMode(ReleaseMode mode) {
        if (releaseMode != mode) {
            releaseMode = mode;
        }
    }

    @Override
    public void setSource(String sourceReference, boolean prepareAsync) {
        // The same source does nothing, and a different one gets a fresh prepare.
        if (!objectsEqual(sourcePath, sourceReference)) {
            sourcePath = sourceReference;
            if (released) {
                player = createPlayer();
                released = false;
            }
            else if (prepared) {
                player.stop();
                prepared = false;
            }
            // The path must be set first, because prepareAsync builds its extractor from it.
            applySource(sourceReference);
            startPreparing();
        }

    }


    @Override
    public void setRate(double rate) {
        if (this.rate != rate) {
            this.rate = rate;
            if (!released) {
                player.setVolume((float) rate, (float) rate);
            }
        }
    }

    @Override
    public void stop() {
        if (released) {
            return;
        }
        // LOOP and STOP keep the player and its prepared state, and they only halt decoding.
        if (releaseMode != ReleaseMode.RELEASE) {
            Log.i("M2mWrappedEvermixPlayer", "wrapped stop " + "playing " +playing);
            if (playing) {
                playing = false;
                player.pauseDecoding();
            }
        }
        else {
            release();
        }
    }

    /**
     * Registers this wrapper as all three listeners, so every callback reaches the host through
     * it.
     */
    public final EvermixPlayer createPlayer() {
        EvermixPlayer player = new EvermixPlayer();
        player.setPreparedListener(this);
        player.setCompletionListener(this);
        player.setSeekListener(this);
        player.setVolume((float) rate, (float) rate);
        return player;
    }

    // end position, or the duration when no end has been set
    public int getEffectiveEnd() {
        // Example: an endPosition of 0 or -1 gives the duration, and 45000 gives 45000.
        return endPosition <= 0 ? getDuration() : endPosition;
    }

    // start and end are the effective range to play back
    public void updateRange(int start, int end) {
        // The position is read before the range changes. Each bound is stored before its seek, so
        // seekTo clamps against the new values. Example: with the range 3000–9000, a position of
        // 1000 seeks to 3000, and a position of 12000 seeks to 9000 and pauses.
        int currentPosition = getCurrentPosition();
        startPosition = start;
        if (currentPosition < start) {
            seekTo(start);
        }
        endPosition = end;
        if (currentPosition > end) {
            seekTo(end);
            pause();
        }
    }

    public final void startPreparing() {
        Log.d("M2mWrappedEvermixPlayer", "Prepare...");
        // Runs on its own thread, then calls onPrepared, or onCompletion if it fails.
        player.prepareAsync();
    }

    public final void startPlayback() {
        int end = getEffectiveEnd();
        Log.i("M2mWrappedEvermixPlayer", "start endTime " + end + " getCurrentPosition " + getCurrentPosition());
        // Example: end 30000 and position 29960 give 30010 ≥ 30000, so completion is reported
        // instead of playing.
        if (getCurrentPosition() + 50 >= end) {
            // too close to the end to play, so report completion
            playing = false;
            owner.handleCompletion(this);
        } else {
            player.play();
            owner.handleIsPlaying(this);
        }
    }

    public final void applySource(String sourceReference) {
        try {
            // setPath drops the old extractor only when the path differs. Its IOException is
            // rethrown unchecked.
            player.setPath(sourceReference);
        } catch (IOException e) {
            throw new RuntimeException("Unable to access resource", e);
        }
    }

}
