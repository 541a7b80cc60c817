/*
 * Wraps one audio file for waveform analysis. The constructor opens an AudioExtractor, accepts
 * only files with one or two tracks, and builds a SamplesStore for the file path using each
 * track's sample rate and channel count. analyze reads decoded chunks in a loop, passes each to
 * the store and reports progress through ProgressCallee. When the loop ends it flushes the store
 * and marks the tracks complete, unless close stopped it first; in that case the partial sample
 * files are deleted. close sets the extractor to null, so methods that read it (getDuration,
 * getTrackCount, needsAnalyzing, analyze) belong before close.
 */
package fm.evermix.audio_file;

import android.content.Context;
import android.util.Log;

import fm.evermix.audioutils.AudioExtractor;

import java.util.ArrayList;

public class AudioFile {


    public static final int MAX_AUDIO_TRACKS = 2;
    public static final String TAG = "M2MAudioFile";
    public static final int MAX_SAMPLES_TO_SAVE = 10000;

    public AudioExtractor mAudioExtractor;

    public ProgressCallee mProgressCallee;

    /**
     * Set true by analyze and cleared by quitAnalysis, which close can call from another thread;
     * the read loop checks it before every chunk.
     */
    public boolean mKeepAnalysing;
    public String mFileId;
    public String mFilePath;

    public SamplesStore mSampleStore;
    public Context mContext;

    public interface ProgressCallee {
        void progressIs(String fileId,float progress);  // progress is between 0. and 1.
    }

    public AudioFile(String fileId,String filePath, Context context, ProgressCallee progressCallee) {
        Log.d(TAG, "create AudioFile for " + filePath);
        if (fileId == null || filePath == null) {
            throw new IllegalArgumentException("Null fileId or path");
        }

        mFileId = fileId;
        mFilePath = filePath;
        Log.d(TAG, "create AudioExtractor for ...." + filePath);
        mAudioExtractor = new AudioExtractor(mFilePath, "samples");
        Log.d(TAG, "....created AudioExtractor for " + filePath);

        mContext = context;
        mProgressCallee = progressCallee;  // for callback to notify the caller of analysis progress

        int tracks = mAudioExtractor.getTrackCount();

        // expecting one or two tracks
        if (tracks == 1 || tracks == 2) {
            // OK

        } else {
            // The caller gets no object to close when the constructor throws, so the extractor is
            // closed here first.
            mAudioExtractor.close();
            throw new IllegalArgumentException("file has no tracks " + mFilePath);
        }

        // Per-track arrays from the extractor are indexed by track number, 0 up to tracks-1.
        mSampleStore = new SamplesStore(mFilePath, tracks, mAudioExtractor.getSampleRates(), mAudioExtractor.getChannelCounts(), mContext);
    }

    private void quitAnalysis() {
        mKeepAnalysing = false;
        Log.d(TAG, "set keepanalyzing false");
        if (mAudioExtractor != null) {
            Log.d(TAG, "stopDecoding...");
            mAudioExtractor.stopDecoding();
            Log.d(TAG, "stoppedDecoding...");
        }
    }

    public boolean analyze(AudioFile.ProgressCallee progressCallee) {
        Log.d(TAG, "analyze. needsAnalyzing " + needsAnalyzing() + " tracks " + mAudioExtractor.getTrackCount());
        // will not add to samples if they already exist
        int tracks = mAudioExtractor.getTrackCount();  // one or two
        // Returns early when the completion marker of the last track already exists.
        if (!needsAnalyzing()) {
            return true;
        }
        long start = System.currentTimeMillis();


        AudioExtractor.TrackData trackData;

        mKeepAnalysing = true;

        int sampleRates[] = mAudioExtractor.getSampleRates();
        int channelCounts[] = mAudioExtractor.getChannelCounts();

        long totalSamples = 0;
        for (int i = 0; i < tracks; i++) {
            // Duration is in milliseconds, so this counts raw shorts across all channels. Example:
            // 180000 ms of 44100 Hz stereo gives 180000*44100*2/1000 = 15,876,000.
            totalSamples += getDuration()*sampleRates[i]*channelCounts[i]/1000;
        }

        Log.d(TAG, "Total samples " + totalSamples + " mKeepAnalysing " + mKeepAnalysing);

        int framesRead = 0; // across all tracks i.e mixed frames
        float lastProgress = -1;
        mAudioExtractor.start();
        Log.d(TAG, "started extractor");

        while (mKeepAnalysing) {
            trackData = mAudioExtractor.readTrackData();
            if (trackData != null) {

                int track = trackData.mTrack;
                short data[] = trackData.mData;
                // Counts shorts over all channels, the same unit as totalSamples, so the fraction
                // reaches about 1 at the end.
                framesRead += data.length;
                if (mProgressCallee != null) {
                    float fractionDone = framesRead / (float) totalSamples;
                    // Reports only after progress rises by at least 0.05. lastProgress starts at
                    // -1, so the first chunk always reports: 0.01 - (-1) = 1.01.
                    if (fractionDone - lastProgress >= 0.05) {
                        mProgressCallee.progressIs(mFileId,fractionDone);
                        lastProgress = fractionDone;
                    }
                }

                mSampleStore.processRawSamples(track, data);

            } else {
                // A null chunk ends the loop, and full progress is reported before leaving.
                if (mProgressCallee != null) {
                    mProgressCallee.progressIs(mFileId,1.f);
                }
                Log.i(TAG,"readTrackData returned null ");
                break;
            }
        }
        mSampleStore.flush();

        // Still true only when the loop ended on a null chunk rather than through close, so only a
        // complete run creates the completion markers.
        if (mKeepAnalysing) {
            mSampleStore.installWorkingSamples();
            mKeepAnalysing = false; //analysis is finished
        } else {
            Log.i(TAG, "analysis terminated prematurely. Cleaning all sample files.");
            cleanSamples(); // because there might be a mix of samples and working samples and complete files
        }

        long duration = System.currentTimeMillis() - start;
        Log.i(TAG, "Analyzed " + mFilePath + " with tracks " + tracks + " in ms " + duration);
        return true;
    }

    /**
     * Removes sample and completion files for every track, so needsAnalyzing becomes true again.
     * It needs no extractor, so an analysis that close stopped can still clean up.
     */
    public void cleanSamples() {
        mSampleStore.cleanSamples(mFilePath,mSampleStore.mTrackCount);
    }

    public void close() {
        Log.d(TAG, "close...");
        if (mAudioExtractor != null) {
            Log.d(TAG, "quitAnalysis...");
            quitAnalysis();
            Log.d(TAG,"mAudioExtractor.close...");
            mAudioExtractor.close();
            Log.d(TAG, "closed");
            mAudioExtractor = null;
        }
    }

    public long getDuration() {
        return mAudioExtractor.getDuration();
    }
    public int getTrackCount() {
        return mAudioExtractor.getTrackCount();
    }

    // throws an exception for an unknown sample interval
    public ArrayList<Float> getWaveformData(int track, int sampleInterval, Integer startSampleNum, Integer endSampleNum) {
        return mSampleStore.getWaveformData(track,sampleInterval,startSampleNum,endSampleNum);
    }

    /**
     * Only the marker of the highest track is checked. installWorkingSamples creates markers from
     * track 0 upward, so the last marker stands for all of them.
     */
    public boolean needsAnalyzing() {
        int numTracks = mAudioExtractor.getTrackCount();
        // check for the complete file with most tracks in it
        return !mSampleStore.hasAllDataFor(numTracks - 1);
    }
}
