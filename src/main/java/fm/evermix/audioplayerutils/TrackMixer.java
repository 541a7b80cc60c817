package fm.evermix.audioplayerutils;

import java.util.ArrayList;

/**
 * Convenience class to mix a few tracks of data in memory.
 * It assumes we're using all 2-channel PCM data with interleaved shorts.
 */
public abstract class TrackMixer {
    public static final String TAG = "M2mTrackMixer";

    public int mTrackCount;
    public ArrayList<Frag>[] mDataForTrack;

    public TrackMixer() {
        mTrackCount = 2;
        mDataForTrack = new ArrayList[mTrackCount];
        
        for (int ih = 0; ih < mTrackCount; ih++) {
            mDataForTrack[ih] = new ArrayList();
        }
    }

    public short[] makeMixBuf(int frameCount) {
        return new short[frameCount * 2];
    }

    /**
     * Queues a 2-channel shorts buffer for a track and mixes as much as
     * all tracks have available into one interleaved buffer.
     * The remainder stays queued.
     * 
     * @param track - track the data belongs to
     * @param data - interleaved left right shorts
     * @return the result of writeMix, or 0 if nothing was mixed
     */
    public int mixData(int track, short[] data) {
        // The Frag keeps a reference to data, so the caller must not reuse that buffer while it is
        // still queued.
        mDataForTrack[track].add(new Frag(data));
    
        // find sizes of each track's data
        int[] sizeFor = new int[mTrackCount];
        for (int ih2 = 0; ih2 < mTrackCount; ih2++) {
            for (int ih = 0; ih < mDataForTrack[ih2].size(); ih++) {
                sizeFor[ih2] += mDataForTrack[ih2].get(ih).size();
            }
        }
        
        // mix the amount both tracks have
        int amount = Math.min(sizeFor[0], sizeFor[1]);
        
        if (amount > 0) {
            short[] mix;
            // The mix holds two stereo tracks side by side, so "amount" shorts per track need
            // amount*2 shorts, which is what makeMixBuf gives.
            mix = makeMixBuf(amount);  
            
            for (int ih2 = 0; ih2 < mTrackCount; ih2++) {  
                sizeFor[ih2] = 0;  

                int ih = 0;
                for (ih = 0; ih < mDataForTrack[ih2].size(); ih++) {
                    // mix in a frag of data, or a chunk of it if it's larger
                    Frag frag = mDataForTrack[ih2].get(ih);
                    // Only whole stereo frames are mixed because amt/2 is taken below, so an odd
                    // amt would lose its last short from the mix.
                    int amt = Math.min(frag.size(), amount - sizeFor[ih2]);
    
                    mixFrag(frag, mix, sizeFor[ih2]/2, ih2, amt/2);
                    
                    sizeFor[ih2] += amt;
                    // A frag with data left means this track's share is filled; it stays at the
                    // head of the queue for the next call.
                    if (frag.size() > 0) {
                        break;
                    }
                }
                
                // drop frags used up, if fully used  
                for (int ih3 = 0; ih3 < ih; ih3++) {
                    mDataForTrack[ih2].remove(0);
                }
            }
            
            return writeMix(mix);
        }
        
        return 0;
    }

    public void mixFrag(Frag frag, short[] mix, int offset, int track, int count) {
        for (int ihf = 0; ihf < count; ihf++) {
            for (int chan = 0; chan < 2; chan++) {
                // Each output frame is four shorts: track 0 left, track 0 right, track 1 left,
                // track 1 right, so frame 3 of track 1 starts at 3*4+2 = 14.
                mix[(offset + ihf) * 4 + track * 2 + chan] = frag.mData[frag.mIndex + ihf * 2 + chan];
            }
        }
        
        frag.mIndex += 2 * count;
    }

    public abstract int writeMix(short[] mix);

    /**
     * Adds data for a track and mixes what is available.
     *
     * @param track - track the data belongs to
     * @param output - interleaved 2-channel shorts
     * @return the result of mixData, or -1 for a bad track number
     */
    public int write(int track, short[] output) {
        // Out-of-range tracks are rejected here, because mixData indexes mDataForTrack without any
        // check.
        if (track >= 0 && track < mTrackCount) {
            return mixData(track, output);
        }
        return -1;
    }

    public class Frag {
        public short[] mData;
        public int mIndex;
        
        public Frag() {
            this(null);
        }
        
        public Frag(short[] data) {
            mData = data;
            mIndex = 0;
        }
        
        public int size() {
            return mData.length - mIndex;
        }
    }
}
