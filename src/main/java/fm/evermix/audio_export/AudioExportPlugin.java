/*
 * Flutter method-channel plugin that exports an audio mix of a source file to an output file. An
 * "export" call builds an Export keyed by the source path and runs it on its own thread, which
 * reads track data through AudioExtractor and passes it to AudioWriter. A Handler poll every 100
 * ms sends "exportProgress" events back over the channel. When checkFinished reports completion,
 * the poll drops the entry, and the Result saved from the export call is answered with true or
 * false. "cancelExport" only clears the exporting flag, and the next poll finishes the export.
 */
package fm.evermix.audio_export;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import fm.evermix.audioutils.AudioExtractor;
import fm.evermix.audioutils.AudioMix;
import fm.evermix.audioutils.AudioWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AudioExportPlugin implements MethodCallHandler {
  public static final String TAG = "M2mAudioExportPlugin";

  public Activity      mActivity;
  public MethodChannel mMethodChannel;
  /**
   * Keyed by source file path, so only one export per path runs at a time.
   */
  public Map<String, Export> mExports;
  public Handler       mHandler;
  public Runnable      mPeriodicUpdate;

  public AudioExportPlugin(Activity activity, MethodChannel methodChannel) {
    mActivity = activity;
    mMethodChannel = methodChannel;
    mExports = new HashMap<String,Export>();
    // A Handler built without a Looper posts to the constructing thread's looper, so every poll
    // runs there.
    mHandler = new Handler();
    mPeriodicUpdate = new Runnable() {
      public void run() {
        // Rescheduled before the loop, so polling continues every 100 ms for the plugin's
        // lifetime, even with no exports.
        mHandler.postDelayed(mPeriodicUpdate, 100);

        Iterator<String> it = mExports.keySet().iterator();
        while (it.hasNext()) {
          String      filePath = it.next();
          Export      export = mExports.get(filePath);

          sendProgress(export);

          if (export.checkFinished()) {
            // Removing through the iterator avoids a concurrent modification error while walking
            // keySet.
            it.remove();
          }
        }
      }
    };
    // This first direct run starts the self-rescheduling cycle.
    mPeriodicUpdate.run();
  }

  /**
   * Plugin registration.
   */
  public static void registerWith(Registrar registrar) {
    // The channel name must match the one used on the Dart side.
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "fm.evermix/audio_export");
    channel.setMethodCallHandler(new AudioExportPlugin(registrar.activity(), channel));
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    Log.i(TAG, "Method is " + call.method);
    Log.i(TAG, "Arguments " + call.arguments());
    Map args = (Map) call.arguments;

    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + android.os.Build.VERSION.RELEASE);
        break;

      case "export":
        doExport(args, result);
        break;

      case "cancelExport":
        stopExporting(args, result);
        break;

      default:
        result.notImplemented();
        break;
    }
  }

  private void doExport(final Map args, Result result) {
    String filePath = (String) args.get("filePath");

    // A second export of a path already in the map is rejected with export_in_progress.
    if (mExports.get(filePath) == null) {
      try {
        // The constructor can throw while opening the extractor or writer; then nothing is added
        // to the map and the result is errored below.
        final Export export = new Export(args, result);
        mExports.put(filePath, export);
        new Thread() {
          public void run() {
            export.start();
          }
        }.start();

        // The Result is left pending here; checkFinished answers it when the export ends.
        return;
      } catch (Exception e) {
        String msg = "Unable to access or process file " + filePath + " due to exception " + e;
        Log.i(TAG, msg);
        result.error("Export failed", msg, filePath);
      }
    } else {
      String msg = "The file " + filePath + " is already being exported.";
      Log.i(TAG, msg);
      result.error("export_in_progress", msg, filePath);
    }
  }

  /**
   * An unknown path is ignored; for a known one, the export's own Result is later completed with
   * false by checkFinished.
   */
  private void stopExporting(Map args, Result result) {
    String filePath = (String) args.get("filePath");
    Export export = mExports.get(filePath);

    if (export != null) {
      export.stop();
    }
    result.success(null);
  }

  /**
   * Progress is a float from 0 to 1.
   */
  private void sendProgress(Export export) {
    String  filePath = export.getFilePath();
    float   progress = export.getProgress();

    Map<String,Object> data = new HashMap<>(2);
    data.put("filePath", filePath);
    data.put("progress", progress);

    mMethodChannel.invokeMethod("exportProgress", data);
  }

  public class Export {
    public AudioMix        mAudioMix;
    public AudioExtractor  mAudioExtractor;
    public AudioWriter     mAudioWriter;
    public Result          mResult;
    /**
     * True while the read loop should run; cleared by stop or by checkFinished.
     */
    public boolean         mExporting;
    /**
     * Set when start begins and cleared once the result is delivered, so checkFinished returns
     * false until the worker thread has actually started.
     */
    public boolean         mStarted;
    public float           mProgress;
    public String          mError;
    public String          mFilePath;
    public String          mOutputFilePath;

    public Export(Map args, Result result) throws IOException {
      mResult = result;
      mFilePath = (String) args.get("filePath");
      mOutputFilePath = (String) args.get("outputFilePath");

      Map audioMixArgs = (Map) args.get("audioMix");
      mAudioMix = new AudioMix(audioMixArgs);
      mAudioExtractor = new AudioExtractor(mFilePath, "export", mAudioMix.mStartTime, mAudioMix.mEndTime);
      mAudioExtractor.setTrackMixes(mAudioMix.mTrackMixes);
      try {
        mAudioWriter = new AudioWriter(mOutputFilePath, mAudioExtractor);
      } catch (IOException | RuntimeException e) {
        mAudioExtractor.close();
        throw e;
      }

      mExporting = false;
      mStarted = false;
      mProgress = 0f;
      mError = null;
    }

    /**
     * Errors during the export are recorded in mError and reported as a false result
     */
    public void start() {
      mExporting = true;
      mStarted = true;
      mProgress = 0f;
      mError = null;

      mAudioExtractor.start();

      try {
        Log.d(TAG, "exporting...");

        while (mExporting) {
          AudioExtractor.TrackData trackData = mAudioExtractor.readTrackData();
          // A null read means end of data; setting progress to exactly 1 is what tells
          // checkFinished that the export succeeded.
          if (trackData == null) {
            mProgress = 1;
            Log.i(TAG, "readTrackData returned null ");
            break;
          }

          int trackId = trackData.mTrack;
          int nframes = trackData.mNframes;
          int nchannels = trackData.mNchannels;
          short[] shorts = trackData.mData;
          float[] floats = new float[shorts.length];

          // Samples are interleaved by frame; each 16-bit value is scaled to about -1..1, e.g.
          // 16384 becomes about 0.5 and -32768 becomes about -1.00003.
          for (int i = 0; i < nframes; i++) {
            for (int c = 0; c < nchannels; c++) {
              floats[i * nchannels + c] = shorts[i * nchannels + c] / 32767.0f;
            }
          }

          mProgress = mAudioExtractor.getProgress();

          // Write both the raw shorts and the normalised floats
          mAudioWriter.write(trackId, shorts);
          mAudioWriter.write(trackId, floats);
        }
      } catch (Exception e) {
        Log.i(TAG, "Couldn't export " + e);
        // A non-null mError makes checkFinished report false; the message itself may be null.
        mError = e.toString();
      }

      // The extractor is closed after any loop exit (end of data, stop or exception), while the
      // writer is finished in checkFinished.
      if (mAudioExtractor != null) {
        Log.d(TAG, "close audio extractor");
        mAudioExtractor.close();
      }
    }

    public void stop() {
      mExporting = false;
    }

    /**
     * Not started gives false. Still exporting with progress within 0.0001 of 1 or an error set
     * finishes the writer and reports success as error == null. Stopped finishes the writer and
     * reports false. A true return makes the poll remove the entry.
     */
    public boolean checkFinished() {
      if (mStarted) {
        if (mExporting) {
          if (Math.abs(mProgress - 1.0f) < 0.0001 || mError != null) {
            mAudioWriter.finish();
            mStarted = false;
            mExporting = false;
            mResult.success(mError == null);
            return true;
          }
        } else {
          mAudioWriter.finish();
          mStarted = false;
          mResult.success(false);
          return true;
        }
      }

      return false;
    }

    public String getFilePath() {
      return mFilePath;
    }

    public float getProgress() {
      return mProgress;
    }
  }
}
