package fm.evermix.audio_file;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class SamplesStore {

    /**
     * Sample intervals in milliseconds, coarsest first; each one gets its own samples file per
     * track and its own column in the buffers.
     */
    public static final int[] SAMPLE_INTERVALS = new int[]{1000,100,10}; // in terms of epoch values (milliseconds)
    public int mTrackCount;


    public static final String TAG = "M2mSampleStore";

    public static final String COMPLETE_SUFFIX = ".done";
    public static final String SAMPLE_SUFFIX = ".samples";
    public static final String SAMPLES_FOLDER = "Samples";
    public static File mSamplesFolder;

    // each of these objects contains buffers for epochs (groups of input values) and
    // for samples i.e. a group of epochs which may represent smoothing of the data
    public SampleBuffer mSampleBuffers[];

    public String mFilePath;

    /**
     * Files are named from the last path segment only, so two audio files with the same name in
     * different folders share cache files.
     */
    public static File completeFile(String path,int track) {
            String dataFileName = path.substring(path.lastIndexOf("/")+1);

            return new File(mSamplesFolder,dataFileName+"."+track+COMPLETE_SUFFIX);
    }

    public static boolean samplesExist(String path,int track) {
        File checkFile = completeFile(path,track);
        return checkFile.exists();
    }


    public static File samplesFile(String path,int track,int sampleInterval) {
        String dataFileName = path.substring(path.lastIndexOf("/")+1);

        return new File(mSamplesFolder,dataFileName+"."+track+"."+sampleInterval+SAMPLE_SUFFIX);
    }

    public SamplesStore(String filePath,int tracks,int[] sampleRates,int[] channelCounts,Context context) {
        // The folder is static and set by the first store created, so later stores use it whatever
        // Context they get.
        if (mSamplesFolder == null) {
            File applicationFolder = context.getFilesDir();
            mSamplesFolder = new File(applicationFolder,SAMPLES_FOLDER);
            mSamplesFolder.mkdir();
        }

        // create the sample files if they don't exist

        try {
            for (int track = 0;track<tracks;track++) {
                for (int interval : SAMPLE_INTERVALS) {
                    File sampleFile = samplesFile(filePath, track, interval);
                    // Empty files are created in advance so reads before analysis find a
                    // zero-length file and return no samples.
                    if (!sampleFile.exists()) {
                        sampleFile.createNewFile();
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG,"Couldn't create sample files "+e);
        }

        mFilePath = filePath;
        mTrackCount = tracks;

        // create sampleBuffers

        mSampleBuffers = new SampleBuffer[mTrackCount];

        for (int track = 0;track<mTrackCount;track++) {
            mSampleBuffers[track] = new SampleBuffer(track,sampleRates[track],channelCounts[track]);
        }

    }

    public class SampleBuffer {


        public static final int MAX_SAMPLES = 10000;

        public int mSampleRate;  // samples (values over all channels) per second of channel

        public float mSamples[][];

        public int[] mSampleCount; // samples in buffer by sample intervals
        public int[] mSamplesPerInterval; // samples for each interval
        public DataOutputStream mOutputStreams[]; // for each interval
        public int[] mTotalWritten;    // when flushing, for debugging, check that total written is right

        public short mIntervalValues[]; // accumulate values for interval samples
        public int mIntervalValuesSize;
        public int mIntervalCount;

        public int mChannelCount;  // 1 for mono, 2 for stereo, etc
        public int mTotalAdded;    // total samples added to processRawSamples
        public int mTrack;



        public SampleBuffer(int track, int sampleRate,int channelCount) {
            mSampleRate = sampleRate;
            mSamples = new float[MAX_SAMPLES][SAMPLE_INTERVALS.length];
            mSampleCount = new int[SAMPLE_INTERVALS.length];
            mSamplesPerInterval = new int[SAMPLE_INTERVALS.length];
            mOutputStreams = new DataOutputStream[SAMPLE_INTERVALS.length];
            mTotalWritten = new int[SAMPLE_INTERVALS.length];
            for (int i=0; i<SAMPLE_INTERVALS.length;i++) {
                mSampleCount[i] = 0;
                // Input values per output sample for an interval, e.g. 100 ms at 44100 Hz gives
                // 4410.
                mSamplesPerInterval[i] = SAMPLE_INTERVALS[i]*sampleRate/1000;
                mOutputStreams[i] = null;
                mTotalWritten[i] = 0;
            }
            // The epoch buffer holds one second of one channel; it is processed when full, so each
            // interval divides it exactly only when its count divides sampleRate.
            mIntervalValuesSize = sampleRate; // keep enough values for epochs
            mIntervalValues = new short[sampleRate]; // reuse for each epoch
            mIntervalCount = 0;
            mChannelCount = channelCount;   // interleaves samples for <channelCount> tracks
                                            // if more than one
            mTrack = track;

            mTotalAdded = 0;
        }

        private void closeFile(int interval) {
            if (mOutputStreams[interval] != null) {
                try {
                    mOutputStreams[interval].flush();
                    mOutputStreams[interval].close();
                } catch (Exception e) {
                    Log.i(TAG, "close exception " + e);
                }
            }
        }

        /**
         * Turns buffered values into peak levels of 10*log10(peak/32767), so full scale gives 0
         * and silence gives negative infinity. A partial interval is dropped unless forFlush is
         * set.
         */
        private void processForInterval(int interval,boolean forFlush) {
            int samplesPerInterval = mSamplesPerInterval[interval];
            int intervalCount = 0;
            int maxEpoch = 0;

            for (int i = 0; i < mIntervalCount; i++) {
                // find the epoch value (max of abs(samples))
                if (Math.abs(mIntervalValues[i]) > maxEpoch) {
                    maxEpoch = Math.abs(mIntervalValues[i]);
                }

                intervalCount += 1;

                if (intervalCount == samplesPerInterval || (forFlush && i == mIntervalCount - 1)) {
                    // a representative value for the sample interval
                    // nominally this would take the peak within the interval for the normalized sample
                    float normalizedDbOfMax = (float)Math.log10(maxEpoch / 32767.f) * 10;
                    mSamples[mSampleCount[interval]++][interval] = normalizedDbOfMax;

                    // When the buffer reaches MAX_SAMPLES it is written out and its count reset,
                    // so the write index stays in range.
                    if (mSampleCount[interval] == MAX_SAMPLES) {
                        writeSamples(interval);
                    }

                    maxEpoch = 0;
                    intervalCount = 0;

                }

            }
            // write out what is in the buffer
            writeSamples(interval);
        }

        private void processIntervalValues() {
            for (int i=0;i<SAMPLE_INTERVALS.length;i++) {
                processForInterval(i,false);
            }
            // Reset only after every interval has used the same values.
            mIntervalCount = 0; // so we can reuse the epoch values
        }

        // returns how many got added
        public int addSamples(short[] values) {

            int addedCount = 0;

            // Steps by channel count so only the first channel of interleaved data is kept; the
            // others are skipped.
            for (int i = 0; i< values.length; i+=mChannelCount) {
                mIntervalValues[mIntervalCount++] = values[i];
                addedCount += 1;
                if (mIntervalCount == mIntervalValuesSize) {
                    processIntervalValues();
                }
            }

            mTotalAdded += addedCount;
            return addedCount;
        }

        private void writeSamples(int interval) {

                if (mSampleCount[interval] > 0) {
                    try {
                        // Opens in append mode for every write, so data from earlier runs stays
                        // unless cleanSamples removed it.
                        mOutputStreams[interval] = new DataOutputStream(new FileOutputStream(samplesFile(mFilePath, mTrack, SAMPLE_INTERVALS[interval]),true));
                        for (int i=0;i<mSampleCount[interval];i++) {
                            mOutputStreams[interval].writeFloat(mSamples[i][interval]);
                            mTotalWritten[interval] += 1;
                        }
                        // If a write fails the count is not reset and the same samples are retried
                        // on the next write.
                        mSampleCount[interval] = 0;
                    } catch (Exception e) {
                        Log.i(TAG, "Problem writing to file " + e);
                    } finally
                    {
                        closeFile(interval);
                    }
                }
        }

            // called when the reader is finished
        public void flush() {
            Log.d(TAG,"flush when total added "+mTotalAdded);
            // any partial interval data in the buffer has to be processed and written
            for (int interval=0;interval<SAMPLE_INTERVALS.length;interval++) {
                // The final partial epoch of each interval becomes one last sample even though it
                // is shorter than a full interval.
                processForInterval(interval,true);
                writeSamples(interval);
                Log.d(TAG,"Flush: total written "+interval+" "+mTotalWritten[interval]);
            }
        }



    }  // end of SampleBuffer

    public void processRawSamples(int track,short[] rawSamples) {
        mSampleBuffers[track].addSamples(rawSamples);

    }

    public void flush() {
        for (int track=0;track<mTrackCount;track++) {
            mSampleBuffers[track].flush();
        }
    }


    /**
     * Creates the completion markers that needsAnalyzing and samplesExist check.
     */
    public void installWorkingSamples() {
        // mark the samples of every track as complete
        try {
            for (int track=0;track<mTrackCount;track++) {

                completeFile(mFilePath,track).createNewFile();


            }
        } catch (IOException e) {
            Log.i(TAG,"Couldn't create complete file "+e);
        }
    }

    public boolean hasAllDataFor(int track) {
        return samplesExist(mFilePath,track);
    }

    public void cleanSamples(String filePath,int tracks) {
        // delete the sample files and the 'completed' files
        for (int track=0;track<tracks;track++) {
            File completeFile = completeFile(filePath,track);

            if (completeFile.exists()) {
                completeFile.delete();
            }


            for (int interval:SAMPLE_INTERVALS) {
                File dataFile = samplesFile(filePath,track,interval );
                if (dataFile.exists()) {
                    dataFile.delete();
                }
            }
        }
    }


    public ArrayList<Float> getWaveformData(int track, int sampleInterval, Integer startSampleNum, Integer endSampleNum) {

        // this doesn't need to be efficient
        // todo: could buffer in SampleBuffer if already initialized for appropriate interval
        // todo: could convert all samples to JSON in memory maybe

        int intervalIndex = -1;
        for (int i=0;i<SAMPLE_INTERVALS.length;i++) {
            if (sampleInterval == SAMPLE_INTERVALS[i]) {
                intervalIndex = i;
                break;
            }
        }
        if (intervalIndex == -1) {
            throw new IllegalArgumentException("getWaveformData: unknown sampleInterval");
        }

        ArrayList<Float> returnedSamples;

        File inputFile = samplesFile(mFilePath,track,sampleInterval);
        // Each sample is a 4-byte big-endian float from DataOutputStream, so the count is the file
        // length divided by 4.
        int samplesInFile = (int)inputFile.length()/4;

        if (samplesInFile > 0) {

            if (startSampleNum < 0) {
                startSampleNum = 0;
            }

            // A negative or too-large end clamps to the last sample; a start past the end, or an
            // end before the start, gives an empty list.
            if (endSampleNum < 0 || endSampleNum >= samplesInFile) {
                endSampleNum = samplesInFile - 1;
            }


            if (endSampleNum < samplesInFile && startSampleNum < samplesInFile && endSampleNum >= startSampleNum) {

                returnedSamples = new ArrayList(endSampleNum - startSampleNum + 1);

                try (RandomAccessFile randomAccessFile = new RandomAccessFile(inputFile, "r")) {
                    // Seeks to the byte offset of the first sample, e.g. sample 25 starts at byte
                    // 100.
                    randomAccessFile.seek(startSampleNum * 4); // 4 bytes per float
                    for (int i = startSampleNum; i <= endSampleNum; i++) {
                        float sample = randomAccessFile.readFloat();
                        returnedSamples.add(sample);
                    }
                    return returnedSamples;
                } catch (IOException e) {
                    Log.i(TAG, "Problem accessing samples randomly " + e);
                }
            }
        }
        // default - return empty array
        returnedSamples = new ArrayList(1); // no samples
        return returnedSamples;

    }
}
