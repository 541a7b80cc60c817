/*
 * Writes float audio samples to an output file through native calls, picking the format from the
 * path's extension and, for m4a, whichever of 192 or 320 kbit/s is nearer the source bit rate. The
 * constructor reads track and channel counts from the extractor and opens the output with
 * setWriting, and finish closes it through stopWriting. With one enabled track each buffer goes
 * straight to writeFrames. With more, buffers queue per track as Frag objects, and mixData
 * interleaves the span that tracks 0 and 1 both cover into four-channel frames.
 */
package fm.evermix.audioutils;

import android.media.AudioTrack;
import android.util.Log;

import fm.evermix.audio_capture.UsbRecorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Interface to write audio samples (including multiplexing as needed)
 */

public class AudioWriter {
	public static final String TAG = "M2mAudioWriter";
	public static final boolean HEAR_WHEN_TESTING = false;

	public AudioTrack[] mAudioTracks;	// only used if HEAR_WHEN_TESTING
	public ArrayList<Frag>[] mDataForTrack;					// mixing buffer
	public String mOutputFilePath;
	public int mTrackCount;
	public int mEnabledTrackCount;
	public int mChannelCountPerTrack;
	public int mMxbxFormat;

	public AudioWriter(String path, AudioExtractor extractor) throws IOException {
		mOutputFilePath = path;

		// Create output dir if needed
		(new File(mOutputFilePath)).getParentFile().mkdirs();

		int bitRate = extractor.getBitRate();

		int offset = mOutputFilePath.lastIndexOf('.');
		mMxbxFormat = -1;
		// A missing dot gives -1 and a leading dot, as in ".wav", gives 0, so both are rejected
		// before substring runs.
		if (offset <= 0) throw new IllegalArgumentException("AudioWriter found no extension in mOutputFilePath " + mOutputFilePath);
		String ext = mOutputFilePath.substring(offset+1);
		switch (ext) {
			case "wav":
				mMxbxFormat = UsbRecorder.AudioCaptureFormatWAV;
				break;
			case "m4a":
				// Pick the format whose bit rate is closer: 192 kbit/s or 320 kbit/s
				if (Math.abs(bitRate - 192000) < Math.abs(bitRate - 320000))
					mMxbxFormat = UsbRecorder.AudioCaptureFormatM4A192;
				else
					mMxbxFormat = UsbRecorder.AudioCaptureFormatM4A320;
				break;
			default:
				break;
		}
		// Any extension other than wav or m4a leaves the format at -1 here.
		if (mMxbxFormat < 0) {
			Log.i(TAG, "Can't determine format for " + mOutputFilePath + " with bit rate " + bitRate);
			throw new IllegalArgumentException("Can't determine format for " + mOutputFilePath + " with bit rate " + bitRate);
		}

		// Total output channels, for example 2 per track times 2 enabled tracks gives 4.
		int channelCount = extractor.getChannelCountPerTrack() * extractor.getEnabledTrackCount();
		int sampleRate = extractor.getSampleRate();

		mTrackCount = extractor.getTrackCount();
		mEnabledTrackCount = extractor.getEnabledTrackCount();
		mChannelCountPerTrack = extractor.getChannelCountPerTrack();

		mAudioTracks = new AudioTrack[mTrackCount];
		mDataForTrack = new ArrayList[mTrackCount];

		for (int track = 0; track < mTrackCount; track++) {
			mDataForTrack[track] = new ArrayList<Frag>();
		}
		if (!setWriting(mOutputFilePath, mEnabledTrackCount, mMxbxFormat, channelCount, sampleRate))
			throw new IOException("setWriting failed for " + mOutputFilePath + " track count " + mTrackCount + " format " + mMxbxFormat + " channel count " + channelCount);
	}

	public void finish() {
		stopWriting(mOutputFilePath);
	}

	public int write(int track, short[] samples) {
		// Not used
		return 0;
	}

	public int write(int track, float[] samples) {
		// Several enabled tracks must be buffered and interleaved, while a single track is written
		// unchanged.
		if (mEnabledTrackCount > 1) return mixData(track, samples);
		else return writeFrames(mOutputFilePath, samples, samples.length);
	}

	public int mixData(int trackIn, float[] sampleBuffer) {
		// The new buffer queues behind any fragments left over from earlier calls for this track.
		ArrayList<Frag> tracks = mDataForTrack[trackIn];
		tracks.add(new AudioWriter.Frag(sampleBuffer));

		// Counts the unread samples per track, and this array only has room for tracks 0 and 1.
		int[] bufferSize = new int[2];
		for (int track = 0; track < mTrackCount; track++) {
			for (int fragIndex = 0; fragIndex < mDataForTrack[track].size(); fragIndex++) {
				bufferSize[track] += mDataForTrack[track].get(fragIndex).size();
			}
		}

		// Only the span that both tracks can supply is written. Example: 8 samples queued on track
		// 0 and 6 on track 1 give 6, so mixedData holds 12 floats, which is three four-channel
		// frames.
		int amountMixed = Math.min(bufferSize[0], bufferSize[1]);
		if (amountMixed > 0) {
			float[] mixedData = new float[amountMixed * 2];
			for (int track = 0; track < mTrackCount; track++) {
				int mixedIndex = 0;
				bufferSize[track] = 0;
				int fragIndex;
				for (fragIndex = 0; fragIndex < mDataForTrack[track].size(); fragIndex++) {
					AudioWriter.Frag frag = mDataForTrack[track].get(fragIndex);
					// Takes from each fragment until amountMixed samples are taken for this track.
					// In the example, track 0 takes 6 of its 8 and keeps 2.
					int toMix = Math.min(frag.size(), amountMixed - bufferSize[track]);
					// mixedIndex counts samples, so halving it gives the frame position in the
					// output.
					frag.mix(mixedData, mixedIndex / 2, track, toMix / 2); // since the frag is stereo and we are outputting stereo for each track, read only half as many frames from the frag
					mixedIndex += toMix;
					bufferSize[track] += toMix;
					// A fragment with samples left ends the scan, so it stays at the head of the
					// queue for the next call.
					if (frag.size() > 0) {
						break;
					}
				}
				// Drops only the fully read fragments ahead of fragIndex.
				for (int i = 0; i < fragIndex; i++) mDataForTrack[track].remove(0);
			}
			// The float count, not a frame count, is passed as the length.
			return writeFrames(mOutputFilePath, mixedData, mixedData.length);
		}
		return 0;
	}

	public native boolean setWriting(String path, int trackCountIn, int mxbxFormatIn, int channelCount, int sampleRate);
	public native int writeFrames(String outputFilePathIn, float[] mixedData, int amountMixed);
	public native void stopWriting(String path);

	// Helper class
	public class Frag {
		/**
		 * Offset of the next unread sample in mData, which grows by two per stereo frame.
		 */
		public int mIndex;
		/**
		 * The caller's array is kept by reference, not copied.
		 */
		public float[] mData;

		public Frag(float[] data) {
			mData = data;
			mIndex = 0;
		}

		public void mix(float[] mixTarget, int mixTargetIndex, int mixTargetChannelOffset, int nFrames) {
			// Source frames are stereo; target frames hold two stereo tracks side by side
			for (int frame = 0; frame < nFrames; frame++) {
				for (int channelInSource = 0; channelInSource < 2; channelInSource++) {
					int sourceIndex = mIndex + frame * 2 + channelInSource;
					// Each output frame holds track 0 left, track 0 right, track 1 left, track 1
					// right, so the right sample of track 1 in frame 2 lands at 2*4+2+1 = 11.
					mixTarget[(mixTargetIndex + frame) * 4 + mixTargetChannelOffset * 2 + channelInSource] = mData[sourceIndex];
				}
			}
			mIndex += nFrames * 2;
		}

		public int size() {
			return mData.length - mIndex;
		}
	}
}
