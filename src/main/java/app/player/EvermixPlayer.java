package app.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;

import fm.evermix.audioplayerutils.TrackMixer;
import fm.evermix.audioutils.AudioExtractor;
import fm.evermix.audioutils.AudioMix;

/**
 * Streams decoded 16-bit stereo PCM to an AudioTrack; extraction, seeking and preparing each run
 * on their own thread, so listener callbacks arrive off the caller's thread.
 */
public class EvermixPlayer extends TrackMixer {
    public PreparedListener preparedListener;
    public CompletionListener completionListener;
    public SeekCompleteListener seekListener;
    public String path;
    public volatile boolean playing;
    public volatile boolean extracting;
    public AudioExtractor extractor;
    public AudioMix mix;
    public AudioTrack audioTrack;
    public int underrunCount;
    /**
     * Holds -1 when no seek is waiting; any value of zero or more is taken up by the running seek
     * thread before it finishes.
     */
    public int pendingSeek;
    // <0 if not seeking
    public int seekTarget;

    public EvermixPlayer() {
        playing = false;
        extracting = false;
        seekTarget = -1;
        underrunCount = 0;
    }

    public void releaseExtractor() {
        if (extractor != null) {
            extractor.close();
            extractor = null;
        }
        mix = null;
    }

    @Override
    public short[] makeMixBuf(int numSamples) {
        return new short[numSamples];
    }

    // mixes numSamples stereo frames of the fragment into toData at startSamp, at half level
    @Override
    public void mixFrag(Frag fromFrag, short[] toData, int startSamp, int track, int numSamples) {
        for (int frame=0 ; frame<numSamples ; frame++) {
            for (int channel=0 ; channel<2 ; channel++) {
                toData[(frame+startSamp)*2+channel] += fromFrag.mData[fromFrag.mIndex+frame*2+channel] / 2;
            }
        }
        fromFrag.mIndex += numSamples * 2;
    }

    @Override
    public int writeMix(short[] mixData) {
        // loop until the whole buffer has been written
        int written = 0;
        // AudioTrack.write in stream mode may accept fewer shorts than offered, so the loop keeps
        // writing until the whole buffer is taken. A negative error code here would move written
        // backwards.
        while (written < mixData.length) {
            int remaining = mixData.length - written;
            int wrote = audioTrack.write(mixData, written, remaining);
            // A stream-mode track that is not playing never drains, so a short write would
            // otherwise spin forever.
            if (wrote < remaining && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                // we didn't write fully and the track isn't playing, so restart playback
                audioTrack.play();
            }
            written += wrote;
        }
        // Logs only when the underrun count has grown since the last write, so each new underrun
        // is reported once.
        if (audioTrack.getUnderrunCount() > underrunCount) {
            underrunCount = audioTrack.getUnderrunCount();
            Log.d("M2mEvermixPlayer", "writeMix underruncount " + audioTrack.getUnderrunCount() + " buffersize " + audioTrack.getBufferSizeInFrames());
        }
        return written;
    }

    /**
     * Runs on the thread started by play. It clears extracting on exit, which pauseDecoding waits
     * for before it returns.
     */
    public final void extractAndPlay() {
        extracting = true;
        Log.d("M2mEvermixPlayer"," extractAndPlay");
        while (playing) {
            AudioExtractor.TrackData trackData = extractor.readTrackData();
            if (trackData != null) {
                int trackNum = trackData.mTrack;
                short[] iData = trackData.mData;
                // Data for disabled tracks is read and dropped, which keeps every track's read
                // position moving together.
                if (extractor.isEnabled(trackNum)) {
                    // two or more active tracks, so need to mix
                    if (extractor.getEnabledTrackCount() > 1) {
                        // With several enabled tracks, each track's data goes through the mixer,
                        // which writes the combined buffer through writeMix.
                        mixData(trackNum, iData);
                    }
                    else {
                        // only one active track, so just play it
                       writeMix(iData);
                    }
                }
            }
            else {
                // A null read while still playing means the end of the data (a pause ends the read
                // too), so the completion listener is called on this thread before the loop exits.
                extracting = false;
                Log.i("M2mEvermixPlayer","readTrackData returned null " + "mOnCompletionListener " + completionListener);
                if (completionListener != null && playing) {
                    completionListener.onCompletion(this);
                }
                break;
            }
        }
        Log.d("M2mEvermixPlayer"," extractAndPlay finished mPlaying " + playing);

        extracting = false;
        // make sure it all stops, and flush so that we don't replay old stuff upon resume
        audioTrack.pause();
        audioTrack.flush();
    }

    public int getCurrentPosition() {
        int curTime;
        if (extractor != null) {
            curTime = extractor.getCurrentPosition();
        }
        else {
            curTime = 0;
        }
        return curTime;
    }

    public int getDuration() {
        int duration;
        if (extractor != null) {
            duration = (int) extractor.getDuration();
        }
        else {
            duration = 0;
        }
        return duration;
    }
    public void pauseDecoding() {
        Log.d("M2mEvermixPlayer", "pause... mPlaying " +
                playing + " mExtracting " + extracting+"");
        // Requires a non-null extractor when playing is true.
        if (playing) {
            playing = false;
            extractor.stopDecoding();
            // make sure extraction has fully stopped before returning
            while (extracting) {
                Log.d("M2mEvermixPlayer", " EvermixPlayer pause wait for mExtracting...");
                sleepMillis(10);
            }
        }
    }

    public void play() {
        // Refuses to start at or past the end time, so a finished stream cannot start an
        // extraction thread that completes at once.
        if (!playing && extractor.getCurrentPosition() < extractor.getEndTime()) {
            playing = true;
            audioTrack.play();
            extractor.start();
            // run extraction on its own thread so pause can be called
            new Thread(new Runnable() {
                @Override
                public void run() {
                    extractAndPlay();
                }
            }).start();
        }
    }

    /**
     * A failed prepare never calls onPrepared: it is logged and handed to the completion listener
     * unprepared. The previous AudioTrack is released when the new one is made.
     */
    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (extractor != null) {
                        extractor.close();
                    }
                    // When a mix is set, the new extractor is limited to that mix's start and end
                    // times.
                    extractor = (mix != null ? new AudioExtractor(path, "player", mix.mStartTime, mix.mEndTime) : new AudioExtractor(path, "player"));
                    Log.d("M2mEvermixPlayer", "made extractor");
                    int sampleRateInHz = extractor.getSampleRate();

                    // Calculate buffer size
                    final int audioTrackBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

                    Log.d("M2mEvermixPlayer","audioTrackBufferSize " + audioTrackBufferSize );
                    if (audioTrack != null) {
                        audioTrack.release();
                    }
                    audioTrack = new AudioTrack(
                            // Stream type
                            AudioManager.STREAM_MUSIC,
                            // Frequency
                            sampleRateInHz,
                            // Stereo
                            AudioFormat.CHANNEL_OUT_STEREO,
                            // Audio encoding
                            AudioFormat.ENCODING_PCM_16BIT,
                            // Buffer size
                            audioTrackBufferSize,
                            // Mode. Stream or static.
                            AudioTrack.MODE_STREAM);

                    Log.d("M2mEvermixPlayer", "prepared, listener is " +preparedListener);
                    if (preparedListener != null) {
                        preparedListener.onPrepared(EvermixPlayer.this);
                    }
                } catch (Exception e) {
                    Log.d("M2mEvermixPlayer", "Failed to prepareAsync " +e);
                    // The completion listener hears of it, so the player is not left waiting.
                    if (completionListener != null) {
                        completionListener.onCompletion(EvermixPlayer.this);
                    }
                }
            }
        }).start();
    }

    public void reset() {
        releaseExtractor();
    }

    public void stop() {
        pause();
        releaseExtractor();
    }

    public final void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }
    /**
     * Synchronized together with the block in the seek thread, so a pendingSeek set here is either
     * seen by the running loop or starts a new thread.
     */
    public synchronized void seekTo(final int milliseconds) {
        if (extractor == null) {
            return;
        }
        // seekTarget stays non-negative while a seek thread runs, so a seek that comes meanwhile
        // is left to that thread as the pending seek.
        if (seekTarget >= 0) {
            // already in progress of a seek, just set the pending seek so that it updates at the end
            Log.d("M2mEvermixPlayer", "seekTo found was already seeking ");
            pendingSeek = milliseconds;
        }
        else {
            pendingSeek = -1;
            seekTarget = milliseconds;
            // not currently seeking, so run it
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int target = milliseconds;
                    // Repeats with the newest pending target. Each pass reports completion to the
                    // seek listener before it checks for more.
                    do {
                        Log.d("M2mEvermixPlayer", "seeking to " + target);
                        extractor.doTheSeek(target);
                        Log.d("M2mEvermixPlayer", "seeked mOnSeekCompleteListener " + seekListener);

                        if (seekListener != null) {
                            seekListener.onSeekComplete(EvermixPlayer.this);
                        }
                        //determine if a pending seek target came in, and if so, set it and continue
                        synchronized (EvermixPlayer.this) {
                            if (pendingSeek >= 0) {
                                // need to re-seek
                                target = pendingSeek;
                                seekTarget = pendingSeek;
                                pendingSeek = -1;
                            } else {
                                seekTarget = -1;
                                break;
                            }
                        }
                    } while (seekTarget >= 0);
                }
            }).start();
        }
    }

    public void applyMix(AudioMix pendingMix) {
        mix = pendingMix;
        if (extractor != null) {
            extractor.setStartAndEndTime(pendingMix.mStartTime, pendingMix.mEndTime);
            extractor.setTrackMixes(pendingMix.mTrackMixes);
            // Once no track is enabled there is nothing to play, so decoding is paused rather than
            // left producing silence.
            if (extractor.getEnabledTrackCount() == 0 && playing) {
                pauseDecoding();
            }
        }
    }

    /**
     * Setting the same path again keeps the current extractor. A different path drops it, so the
     * next prepare builds a new one.
     */
    public void setPath(String path) throws IOException {
        if (this.path != null) {
            if (path.equals(this.path)) {
                return;
            }
            else {
                releaseExtractor();
            }
        }
        this.path = path;
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Does nothing, so the rate passed in by the wrapper has no effect on output.
     */
    public void setVolume(float v, float v1) {
    }

    public void pause() {
        pauseDecoding();
    }

    public void setPreparedListener(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }
    public void setSeekListener(SeekCompleteListener listener) {
        seekListener = listener;
    }

    public interface SeekCompleteListener {
        void onSeekComplete(EvermixPlayer player);
    }
    public interface PreparedListener {
        void onPrepared(EvermixPlayer player);
    }
    public interface CompletionListener {
        void onCompletion(EvermixPlayer player);
    }
}
