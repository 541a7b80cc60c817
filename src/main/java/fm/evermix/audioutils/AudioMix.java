/*
 * Builds mix instructions from a decoded map: the constructor reads duration, start and end times,
 * then builds one TrackMix per entry in the tracks list and stores it at the slot given by its
 * trackNumber. Each TrackMix pads its volume points so they cover time 0 through the duration,
 * then keeps volumes and times as float arrays, with times scaled to fractions of the duration.
 * Padding points are inserted into the caller's point lists in place, so the passed map changes.
 */
package fm.evermix.audioutils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Representation of instructions as to how to mix data for output.
 */
public class AudioMix {
	public static final String TAG = "M2mAudioMix";
	
	public final int mDuration;
	public final int mTrackCount;
	public final int mStartTime;
	public final int mEndTime;
	public final TrackMix[] mTrackMixes;
	
    /**
     * {
	     "duration":81830,
	     "endTime":70830,
	     "startTime":11000,
	     "tracks":[
	       {
	         "enabled":true,
	         "volumePoints":[
	           {"time":17480,"volume":0.1},
	           {"time":25400,"volume":0.9},
	           {"time":40010,"volume":1}
	         ],
	         "trackNumber":0
          }, ...
        ]
     * 
     * @param mixMap
     */
	public AudioMix(Map mixMap) {
  		mDuration = (Integer)mixMap.get("duration");
  		mStartTime = (Integer)mixMap.get("startTime");
  		mEndTime = (Integer)mixMap.get("endTime");
  		ArrayList<Map> tracks = (ArrayList<Map>)mixMap.get("tracks");
  		mTrackCount = tracks.size();
  		mTrackMixes = new TrackMix[mTrackCount];
  		for (Map map : tracks) {
  			int trackNumber = (int)map.get("trackNumber");
  			// The array has exactly as many slots as there are track entries, so distinct numbers
  			// below the count put each track in its own slot.
  			if ((trackNumber >= mTrackCount) || (mTrackMixes[trackNumber] != null)) {
  				throw new IllegalArgumentException("Track numbers mangled");
  			}
  			ArrayList<Map> volumePoints = ((ArrayList<Map>)map.get("volumePoints"));
  			boolean enabled = (boolean)map.get("enabled");
  			mTrackMixes[trackNumber] = new TrackMix(trackNumber, mDuration, enabled, volumePoints);
  		}
 	}
	
	public class TrackMix {
		public final int mTrackNumber;
		public final int mDuration;
		public final boolean mEnabled;
		public final int mPointCount;
		public final float[] mVolumes;
		public final float[] mTimes;
		
//	    "volumePoints":
//          [{"time":17480,"volume":0.1},{"time":25400,"volume":0.9},{"time":40010,"volume":1}],

		public TrackMix(int trackNumber, int duration, boolean enabled, ArrayList<Map> volumeMaps) {
			mTrackNumber = trackNumber;
			mDuration = duration;
			mEnabled = enabled;
			
			// An empty list is rejected because the first and last points are read next to find
			// the covered time span.
			int pointCount = volumeMaps.size();
			if (pointCount <= 0) {
				throw new IllegalArgumentException("No volume points");
			}
			float[] times; 
			float[] volumes; 

			// ensure they start from the very beginning and go to the very end
			int start = (int)volumeMaps.get(0).get("time");
			int end = (int)volumeMaps.get(volumeMaps.size() - 1).get("time");
			// Example: points at 17480 and 40010 with a duration of 81830 gain a point at 0 with
			// volume 0.1 and one at 81830 with volume 1, giving four points.
			if (start > 0) {
				Map add = new HashMap(1);
				add.put("time", 0);
				add.put("volume", volumeMaps.get(0).get("volume"));
				volumeMaps.add(0, add);
				pointCount++;
			}
			
			if (end < duration) {
				// Volumes arrive as Double, or as Integer when whole, such as 1.
				Number vol = (Number)volumeMaps.get(volumeMaps.size() - 1).get("volume");
				Map add = new HashMap(1);
				add.put("time", duration);
				add.put("volume", vol);
				volumeMaps.add(add);
				pointCount++;
			}
			
			volumes = new float[pointCount];
			times = new float[pointCount];
			// With a duration of 81830, a point at 17480 becomes a time of about 0.214.
			for (int ihp = 0; ihp < pointCount; ihp++) {
				volumes[ihp] = ((Number)volumeMaps.get(ihp).get("volume")).floatValue();
				// times are values from 0 - 1.0, as percentage of Duration
				times[ihp] = ((int)volumeMaps.get(ihp).get("time")) / (float)mDuration;
			}
			mVolumes = volumes;
			mTimes = times;
			mPointCount = pointCount;
		}
		
		
	}
	
}
