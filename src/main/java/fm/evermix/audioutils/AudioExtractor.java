package fm.evermix.audioutils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;

/**
 * Enumerates the audio tracks in a recording, and delivers the PCM data of any that are turned on.
 * 
 * AudioMix is in fm.evermix.audioutils, TrackMixer is in fm.evermix.audioplayerutils
 */
public class AudioExtractor {
	public static final String TAG = "M2mAudioExtractor";
	public static final int MAX_AUDIO_TRACKS = 2;

    public int mNativeExtractor = -1;                   // pointer to C++ object

    public String mFilePath;
    public String mExtractorTag;                        // tag for identifying this extractor in logs

    // the encoded data
    public int mAudioTrackCount;                        // total tracks in recording
    public int[] mSampleRates;                          // for each track
    public int [] mChannelCounts, mBitRates;            // for each track
    public long[] mSampleFrameCount;                    // total frames seen, per channel
    public long[] mFramesProduced;                      // frames extracted, per channel
    public long mTotalFramesPerChannel;                 // duration in frames, per channel (estimated)
    public int mEnabledTrackCount;                      // number enabled for play
    public int mEndTime, mStartTime;                    // time in Ms

    public AudioTrack mAudioTrack;                      // opened and started at construction

    // productive queues hold short data
    // length of short[] is total length, not frame count
    public static final int MAX_QUEUE_SIZE = 10;         // maximum size of the queues
    public ArrayList<ArrayList<short[]>> mExtractedData; // one queue for each track, ordered data
    public int mNextTrack;                               // track to get next packet from
    public int mNullCount;                               // end-of-stream markers read so far

    public int mRampIndex;                    		       // index for looking up ramp value
    public long[][] mFrameCounts;             		       // frame count/channel for ramp point, calculated from estimated total
    public AudioMix.TrackMix[] mTrackMixes;              
    public boolean mProducerCanBlock;                    // set so extractor thread terminates clean
    public boolean mIsDecoding;                          // true if we're busy

    public class TrackData {
    	public int mTrack; 
    	public short[] mData;
    	public int mNchannels;
    	public int mNframes;
    	
    	public TrackData(short[] data, int track) {
    		mData = data;
    		mTrack = track;
    		mNchannels = mChannelCounts[mTrack];
    		mNframes = mData.length / mNchannels;
    	}
    }
    
    /**
     * Construct the extractor.
     * 
     * @param filePath - path to the file to extract
     */
    public AudioExtractor(String filePath, String tag) {
        // An end time of -1 makes setStartAndEndTime use the full duration.
        this(filePath, tag, 0, -1);
    }

    /**
     * Construct the extractor.
     * 
     * @param filePath - path to the file to extract
     */
    public AudioExtractor(String filePath, String tag, int startTime, int endTime) {
        if (filePath == null) {
            throw new IllegalArgumentException("Null fileId or path");
        }
        
        mFilePath = filePath;
        mExtractorTag = tag;
        
        // get a minimum audioTrack for playing
        int nativeFrequency = 44100, audioTrackChannels = AudioFormat.CHANNEL_OUT_STEREO, 
        		audioTrackEncoding = AudioFormat.ENCODING_PCM_16BIT;
        
        int audioTrackBufferSize = AudioTrack.getMinBufferSize(nativeFrequency, 
        		audioTrackChannels, audioTrackEncoding);
        Log.d(TAG, "audioTrackBufferSize " + audioTrackBufferSize);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, nativeFrequency, 
        		audioTrackChannels, audioTrackEncoding, audioTrackBufferSize, AudioTrack.MODE_STREAM);
        
        // The AudioTrack is started before any data is written, so playback begins with an empty
        // buffer.
        mAudioTrack.play();
        
        // Every later native call is given this handle, so it must be obtained before metadata,
        // seek or timing calls.
        mNativeExtractor = getExtractorJni(mFilePath, mExtractorTag);
        Log.i(TAG, mExtractorTag + " mNativeExtractor " + mNativeExtractor);
        
        // start and end times in ms
        setStartAndEndTime(startTime, endTime);
        
        // queues to hold extracted data
        mExtractedData = new ArrayList<ArrayList<short[]>>(MAX_AUDIO_TRACKS);

        // general metadata from the native extractor
        mAudioTrackCount = getTrackCountJni(mNativeExtractor);
        mChannelCounts = new int[MAX_AUDIO_TRACKS];
        mSampleRates = new int[MAX_AUDIO_TRACKS];
        mBitRates = new int[MAX_AUDIO_TRACKS];
        mSampleFrameCount = new long[MAX_AUDIO_TRACKS];
        mFramesProduced = new long[MAX_AUDIO_TRACKS];

        // Track data is stored in arrays of size MAX_AUDIO_TRACKS, so a recording with more native
        // tracks would overrun them.
        for (int ihCk = 0; ihCk < mAudioTrackCount; ihCk++) {
        	int channelCount = getChannelCountJni(mNativeExtractor, ihCk);
        	int sampleRate = getSampleRateJni(mNativeExtractor, ihCk);
        	int bitRate = getBitRateJni(mNativeExtractor, ihCk);

        	mChannelCounts[ihCk] = channelCount;
        	mSampleRates[ihCk] = sampleRate;
        	mBitRates[ihCk] = bitRate;
        	mSampleFrameCount[ihCk] = 0;
        	mFramesProduced[ihCk] = 0;
        	mTotalFramesPerChannel += getDuration() * sampleRate / 1000;
        	mExtractedData.add(ihCk, new ArrayList<short[]>());
    		mEnabledTrackCount++;
        }   
        
        // stash total frame count, can only estimate this early on
        mTotalFramesPerChannel = getDuration() * getSampleRate() / 1000;
        Log.d(TAG, mExtractorTag + " made AudioExtractor sample rate " + getSampleRate() + 
        		" duration " + getDuration() + " mEnabledTrackCount " + mEnabledTrackCount);
        
        mRampIndex = 0;

        // not decoding yet, position at the start time
        mIsDecoding = false;
        // The seek clears the queues and wakes any producer, so it runs after the queues exist.
        doTheSeek(mStartTime);
    }

    private void clearExtractedData() {
        synchronized(mExtractedData) {
        	for (int ih = 0; ih < mAudioTrackCount; ih++) {
        		mExtractedData.get(ih).clear();
        	}
        }
    }
 
    private long getFrameCount(int track, long time) {
    	// Milliseconds to frames: 1500 ms at 44100 Hz gives 66150 frames.
    	return time * mSampleRates[track] / 1000;
    }

	/**
	 * Stop decoding and close extractor
	 */
    public void close() {
    	Log.d(TAG, mExtractorTag + " stopDecoding... ");
    	// Decoding is stopped and confirmed stopped before the native object is closed, so the
    	// decoder thread no longer uses it.
    	stopDecoding();
    	Log.d(TAG, mExtractorTag + " closeExtractorJni... ");
        closeExtractorJni(mNativeExtractor);
        Log.d(TAG, mExtractorTag + " closed ");
    }
    
    public native int getExtractorJni(String filePath, String extractorName);
    public native void closeExtractorJni(int nativeExtractor);

    public native int getSampleRateJni(int nativeExtractor, int track);
    public native int getChannelCountJni(int nativeExtractor, int track);
    public native int getBitRateJni(int nativeExtractor, int track);
    public native int getTrackCountJni(int nativeExtractor);
    public native long getDurationJni(int nativeExtractor);
    public native void startExtractorJni(int nativeExtractor);  // decoder, call on thread because it can block
    
    public native boolean isStoppedJni(int nativeExtractor);
    public native int setDecodingJni(int nativeExtractor, boolean enable);
    public native int seekToJni(int nativeExtractor, int ms);
    public native int getSampleTimeJni(int nativeExtractor);
    public native void setStartAndEndTimeJni(int nativeExtractor, int startTime, int endTime);
    
    /**
     * Callback to deliver messages from the native code.
     * 
     * @param message - text to log
     */
    public void messageFromCPlusPlus(String message) {
    	Log.d(TAG, mExtractorTag + " C++ CALLING!!! " + message);
    }
    
    /**
     * Callback to return packets of audio data from the native extractor
     * 
     * @param trackIndex - track the data belongs to
     * @param data - buffer of data to consume
     * @param length - how many shorts in the buffer
     */
    public void consumeDataFromNative(int trackIndex, short[] data, int length) {
    	if ((trackIndex < 0) || (trackIndex >= mAudioTrackCount) || !isEnabled(trackIndex)) {
    		return;
    	}

        synchronized(mExtractedData) {
        	// Each packet allows blocking again while decoding is on; wakeProducer clears this so a
        	// waiting producer gives up instead of adding, and after stopDecoding none waits.
        	mProducerCanBlock = mIsDecoding;
        	short[] newData;
        	// A length of zero or less is queued as null, which readTrackData counts as the end of
        	// that track's stream.
        	if (length <= 0) {
        		// mark the end of the stream
        		newData = null;
        	} else {
            	// wait for room in the queue before adding 
            	while (mProducerCanBlock && (mExtractedData.get(trackIndex).size() > MAX_QUEUE_SIZE)) {
            		try {
            			mExtractedData.wait();
            		} catch (Exception e) {
            			Log.d(TAG, mExtractorTag + "  consumeDataFromNative wait exception " + e);
            		}
            	}
        		newData = data;
        	}
        	// If blocking was cancelled while waiting, the packet is dropped rather than added
        	// after a seek or stop.
        	if (mProducerCanBlock) {
        		mExtractedData.get(trackIndex).add(newData);
        		mExtractedData.notify();
        	}
        }
    }
    
    public synchronized void doTheSeek(int time) {
    	// Queued data, and any end markers read, belong to the old position, so they are
    	// discarded before the native seek.
    	clearExtractedData();
    	mNullCount = 0;
    	seekToJni(mNativeExtractor, time);
    	wakeProducer();
    	mRampIndex = 0;
    }
    
    public int getBitRate() {
    	return getBitRate(0);
    }
    
    /**
     * 
     * @param track
     * @return bits per second
     */
    public int getBitRate(int track) {
    	if ((track < 0) || (track >= mAudioTrackCount)) {
    		throw new IllegalArgumentException("Bad track number " + track);
    	}
    	return mBitRates[track];
    }

    
    public int getChannelCount(int track) {
    	if ((track < 0) || (track >= mAudioTrackCount)) {
    		throw new IllegalArgumentException("Bad track number " + track);
    	}
    	return mChannelCounts[track];
    }

    /**
     * 
     * @return the channel count of the first track.
     */
    public int getChannelCountPerTrack() {
    	return getChannelCount(0);
    }
    
    public int[] getChannelCounts() {
    	return mChannelCounts;
    }
    
    /**
     * 
     * @return how many milliseconds we are within the file
     *     Returns duration if the native time is negative, 0 on error
     */
    public int getCurrentPosition() {
    	try {
    	int time = getSampleTimeJni(mNativeExtractor);
    	// A negative native time is taken as the end of the file.
    	time = time < 0 ? (int)getDuration() : time;
    	return time;
    	} catch (Exception e) {
    		Log.e(TAG, "Error getting current position " + e);
    	}
    	return 0;
    }

    /**
     * @return total length of the recording in milliseconds
     */
    public long getDuration() {
    	return getDurationJni(mNativeExtractor);
    }
    
    /**
     * 
     * @return count of tracks that are processed (i.e., on and marked to keep).
     */
    public int getEnabledTrackCount() {
    	return mEnabledTrackCount;
    }
    
    public int getEndTime() {
    	return mEndTime;
    }
    
    /**
     * Estimates the total amount the enabled tracks have produced
     * 
     * @return fractional amount 0 - 1.0
     */
    public float getProgress() {
    	int nproduced = 0, ntotal = 0;
    	for (int ih = 0; ih < mAudioTrackCount; ih++) {
    		if (isEnabled(ih)) {
    			nproduced += mFramesProduced[ih];
    			ntotal += getTotalFramesToProduce(ih);
    		}
    	}
    	// With no enabled tracks ntotal is zero, and the float division gives NaN rather than
    	// throwing.
    	float progress = nproduced / (float)ntotal;
    	return progress;
    }
    
    public int getSampleRate() {
    	return getSampleRate(0);
    }
    
    /**
     * How many frames per second
     * @param track
     * @return ex 48000 or 44100 if good
     */
    public int getSampleRate(int track) {
    	if ((track < 0) || (track >= mAudioTrackCount)) {
    		throw new IllegalArgumentException("Bad track number " + track);
    	}
    	return mSampleRates[track];
    }
    
    public int[] getSampleRates() {
    	return mSampleRates;
    }
    
    /**
     * Returns ramp value at current output frame for this track. Interpolates.
     * 
     * @param track
     * @return the volume scale factor, 1 if no ramp is set
     */
    public synchronized float getScaleFactor(int track) {
    	return getScaleFactor(track, 0);
    }

    public synchronized float getScaleFactor(int track, long frameLag) {
    	// check available
    	if ((mFrameCounts == null) || (mSampleFrameCount == null)) {
    		Log.d(TAG, mExtractorTag + " attempt to get scale factor when mFrameCounts " +
    				mFrameCounts + " mSampleFrameCount " + mSampleFrameCount);
    		return 1;
    	}
    	
    	// get frame for scale factor
    	long currentFrame = mSampleFrameCount[track] + frameLag;
    	
    	// first bring mRampIndex up
    	long[] frames = mFrameCounts[track];
    	AudioMix.TrackMix tmix = mTrackMixes[track];
    	// mRampIndex is shared by all tracks and only moves forward here, so it is reset by
    	// doTheSeek.
    	while ((mRampIndex < mFrameCounts[track].length) && 
    			(frames[mRampIndex] < currentFrame)) {
    		mRampIndex++;
    	} 
    	
    	// After the loop the index sits on the first point at or past currentFrame, so stepping
    	// back gives the segment start; it is then clamped so that index+1 stays in range.
    	mRampIndex--;
    	mRampIndex = mRampIndex >= (mFrameCounts[track].length - 1) ? mFrameCounts[track].length - 2 : mRampIndex;
    	mRampIndex = mRampIndex < 0 ? 0 : mRampIndex;
    	
    	// linear interpolation 
    	float totalDelta = frames[mRampIndex + 1] - frames[mRampIndex];
    	float delta = currentFrame - frames[mRampIndex];
    	
    	float vol0 = tmix.mVolumes[mRampIndex] * (totalDelta - delta);
    	float vol1 = tmix.mVolumes[mRampIndex + 1] * delta;
    	
    	// Frames 1000 to 3000 with volumes 0.2 and 0.6, at frame 2000, give (0.2*1000 + 0.6*1000)
    	// / 2000 = 0.4.
    	return (vol0 + vol1) / totalDelta;
    }
    
    public int getStartTime() {
    	return mStartTime;
    }
    
    /**
     * Sums up channel counts for all tracks.
     * 
     * @return the total channel count
     */
    public int getTotalChannelCount() {
    	int count = 0;
    	for (int ih = 0; ih < mAudioTrackCount; ih++) {
    		count += getChannelCount(ih);
    	}
    	return count;
    }
    
    public long getTotalFramesToProduce(int track) {
    	// An end time of zero or less means play to the end of the file.
    	long end = mEndTime > 0 ? mEndTime : getDuration();
    	long time = end - mStartTime;
    	return getFrameCount(track, time);
    }
 
    public int getTrackCount() {
    	return mAudioTrackCount;
    }
    
    public boolean isEnabled(int track) {
    	// With no mixes set every existing track counts as enabled; once set, mTrackMixes must
    	// have an entry for each track.
    	return (track < mAudioTrackCount) && ((mTrackMixes == null) || (mTrackMixes[track].mEnabled));
    }
       
    /**
     * Reads one block of frames data from the extractor.
     * 
     * @return the buffer or null if the extract is complete and all data has been read.
     */
    public TrackData readTrackData() {
    	short[] data = null;
    	int treadle = -1;
    	synchronized(mExtractedData) {
    		do {
	    		boolean foundNull = false;
				for (int ihr = 0; ihr < mAudioTrackCount; ihr++) {
					// Tracks are read in round-robin from mNextTrack, so one busy track cannot
					// starve the others.
					int check = (mNextTrack++) % mAudioTrackCount;
					if (!mExtractedData.get(check).isEmpty()) {
						data = mExtractedData.get(check).remove(0);
						// Removing a packet frees room, so a producer blocked on a full queue is
						// woken.
						mExtractedData.notify();
						if (data == null) {
							// end of this stream
							foundNull = true;
							mNullCount++;
							treadle = -1;
							Log.i(TAG, mExtractorTag + " readTrackData found null nullcount " + mNullCount);
						} else {
							treadle = check;
						} 
						break;
					}
				} 
				// Only when every enabled track has sent its end marker is the whole extract
				// complete.
				if (mNullCount == mEnabledTrackCount) {
					// end is really the end
					Log.d(TAG, mExtractorTag + " readTrackData audio data null ");
					return null;
				}
				// Nothing was queued on any track, so wait for the producer; after a null marker
				// the loop scans again without waiting. Once decoding has stopped nothing more
				// comes, so the read ends.
				if (!foundNull && (treadle < 0)) {
					if (!mIsDecoding) {
						return null;
					}
		        	try {
		        		mExtractedData.wait();
		        	} catch (Exception e) {
		    			Log.d(TAG, mExtractorTag + " readTrackData wait exception " + e);
		        	}
				}
    		} while (treadle < 0);
		}

    	// count frames
    	mFramesProduced[treadle] += data.length / mChannelCounts[treadle];
    	// The frame position comes from the native sample time rather than the frames counted, so
    	// it follows seeks; once the native end is reached it is the duration.
    	mSampleFrameCount[treadle] = getFrameCount(treadle, getCurrentPosition());

    	// apply an amp ramp to match the settings on the mixes
    	if ((mFrameCounts != null) && (mFrameCounts[0] != null) && (mFrameCounts[0].length > 0)) {
    		
    		// ramp as we get to the point we thought we'd be
    		short[] rampresult = new short[data.length];
    		int channels =  mChannelCounts[treadle];
    		int frameCount = data.length / channels;
    		for (int ihp = 0; ihp < frameCount; ihp++) {
    			// Each frame in the packet is offset from the packet's start position, so the ramp
    			// moves within a packet too.
    			float vol = getScaleFactor(treadle, ihp);

    			for (int ihp2 = 0; ihp2 < channels; ihp2++) {
    				int loc = ihp * channels + ihp2;
    				// The scaled value is cast straight to short, so volumes above 1 can wrap
    				// instead of clipping.
    				rampresult[loc] = (short)(vol * data[loc]);
    			}
    		}
    		return new TrackData(rampresult, treadle);
    	}
    	return new TrackData(data, treadle);
    }
    
    /**
     * Sets mStartTime and mEndTime and passes them down to JNI extractor.
     * 
     * @param startTime - start, milliseconds
     * @param endTime - end, milliseconds
     */
    public void setStartAndEndTime(int startTime, int endTime) {
    	mStartTime = startTime;
    	endTime = endTime > 0 ? endTime : (int)getDuration();
    	mEndTime = endTime;
    	setStartAndEndTimeJni(mNativeExtractor, startTime, endTime);
    }
    
    synchronized public void setTrackMixes(AudioMix.TrackMix[] mixes) {
    	 // stash them
    	mTrackMixes = mixes;
        
        // set up ramp points    
    	mFrameCounts = new long[mAudioTrackCount][];

        // The enabled count is rebuilt from the mixes, and readTrackData compares end markers with
        // this count.
        mEnabledTrackCount = 0;
        for (int ih = 0; ih < mAudioTrackCount; ih++) {
        	AudioMix.TrackMix tmix = mTrackMixes[ih];
        	if (tmix.mEnabled) {
        		mEnabledTrackCount++;
        	}
        	
            long[] frameCounts = new long[tmix.mPointCount];
            for (int ik = 0; ik < tmix.mPointCount; ik++) {
            	// frame count per channel at this ramp point
            	frameCounts[ik] = (long)(tmix.mTimes[ik] * getDuration() * getSampleRate(ih) / 1000);
            } 
            mFrameCounts[ih] = frameCounts;
        }
    }
    
    public void start() {
		mIsDecoding = true;
		new Thread(new Runnable() {
            public void run() {
            	// The native extractor call blocks until decoding ends, so it runs on its own
            	// thread.
            	startExtractorJni(mNativeExtractor);
            }
        }).start();  
	}
    
    public void stopDecoding() {
    	mIsDecoding = false;
    	Log.d(TAG, mExtractorTag + " stopDecoding setDecodingJni...");
    	setDecodingJni(mNativeExtractor, false);
    	Log.d(TAG, mExtractorTag + " stopDecoding setDecodingJni");
    	wakeProducer();
    	// Polls every 50 ms until the native decoder reports it has stopped; no timeout.
    	while (!isStoppedJni(mNativeExtractor)) {
    		Log.d(TAG, mExtractorTag + " stopDecoding wait for stopped...");
    		try {Thread.sleep(50);} catch(Exception e) {};
    	}
    }
    
    public void wakeProducer() {
        // kick the method that calls into JNI out of any waiting
        synchronized(mExtractedData) {
        	// Cleared under the lock so a producer that was waiting sees it and drops its packet.
        	mProducerCanBlock = false;
        	mExtractedData.notifyAll();
        }
    }
}
