/*
 * Flutter method-channel handler for "fm.evermix/audio_file" that keeps open AudioFile objects in
 * a map keyed by the caller's "id". "open" creates or reuses an entry and replies with duration,
 * track count and needsAnalyzing. "analyze" runs on a background thread and replies later on the
 * UI thread. "waveformData", "deleteCache" and "close" act on an entry already in the map. As the
 * ProgressCallee, it sends analysis progress back over the same channel as "analyzeProgress"
 * calls.
 */
package fm.evermix.audio_file;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.HashMap;
import java.util.Map;

public class AudioFilePlugin implements MethodCallHandler,AudioFile.ProgressCallee {
  public static final String TAG = "M2MAudioFilePlugin";

public HashMap<String,AudioFile> mAudioFiles;

  /** Plugin registration. */
  public static void registerWith(Registrar registrar) {
    Log.i(TAG, "registerWith");
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "fm.evermix/audio_file");
  channel.setMethodCallHandler(new AudioFilePlugin(registrar.activity(),channel));
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull final Result resultFinal) {

    // Every method expects a map argument holding "id", which is used to look up an open file
    // before dispatch.
    Map options = (Map)call.arguments;
    final String fileId = (String)options.get("id");

    final AudioFile audioFile = mAudioFiles.get(fileId);
    Log.i(TAG,"Received method "+call.method+" fileId "+fileId+ " audioFile "+audioFile);

    HashMap result = new HashMap();

    switch (call.method) {
      case "open":
        // open the file
        final String filePath = (String)options.get("filePath");
        // An id that is already open is reused, and the new filePath is ignored.
        AudioFile _tempAudioFile = audioFile;

        if (_tempAudioFile == null) {
          try {
            _tempAudioFile = new AudioFile(fileId, filePath, mActivity, this);
            mAudioFiles.put(fileId,_tempAudioFile);
          } catch (Exception e) {
            Log.i(TAG,"Failed to create AudioFile object "+ e);
          }
        }
        Log.i(TAG,"made audio file "+_tempAudioFile);
        if (_tempAudioFile != null) {

          result.put("duration",_tempAudioFile.getDuration());
          Log.i(TAG,"duration "+ _tempAudioFile.getDuration());
          result.put("trackCount",_tempAudioFile.getTrackCount());
          result.put("needsAnalyzing",_tempAudioFile.needsAnalyzing());


        } else {
          resultFinal.error("Unable to use file "+filePath,null,null);
          return;
        }
        break;

      case "close":
        if (audioFile!=null) {
          Log.d(TAG,"close...");
          audioFile.close();
          Log.d(TAG,"closed");
        }


        if (fileId != null) {
          mAudioFiles.remove(fileId);
          Log.d(TAG,"removed");
        }
        // With a null result, the shared success call below replies with null.
        result = null;

        break;

      case "analyze":
        if (audioFile!=null) {
          if (audioFile.needsAnalyzing()) {
            {
              // Analysis blocks until decoding finishes, so it runs on a new thread, and the reply
              // is posted back to the UI thread.
              new Thread()
              {
                @Override
                public void run()
                {
                  audioFile.analyze(AudioFilePlugin.this);
                  mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      resultFinal.success(null);
                    }
                  });


                }
              }.start();
            }
          } else {
            resultFinal.success(null);
          }
        } else {
          resultFinal.error("File not open",null,null);
        }
        return;  // when analysing, the analysis thread sends the result to the caller


      case "waveformData":
        if (audioFile!=null) {
          int track = (int)options.get("track");
          int sampleInterval = (int)options.get("sampleInterval");
          Integer startSampleIndex = (Integer)options.get("startSampleIndex");
          // Missing bounds default to 0 and -1. SamplesStore treats a negative end as the last
          // stored sample.
          if (startSampleIndex == null) {
            startSampleIndex = 0;
          }
          Integer endSampleIndex = (Integer)options.get("endSampleIndex");
          if (endSampleIndex == null) {
            endSampleIndex = -1;
          }
          // An interval that is not in SamplesStore.SAMPLE_INTERVALS throws
          // IllegalArgumentException, which is not caught here.
          resultFinal.success(audioFile.getWaveformData(track,sampleInterval,startSampleIndex,endSampleIndex));
        } else {
          resultFinal.error("File not open",null,null);
        }
        return;

        // Deletes the sample and completion files but keeps the file open, so needsAnalyzing
        // reports true afterwards.
        case "deleteCache":
          if (audioFile!=null) {
            audioFile.cleanSamples();
          } else {
            resultFinal.error("File not open",null,null);
            return;
          }
          resultFinal.success(null);

         // doesn't need a result
          return;

      default:
        resultFinal.notImplemented();
        return;

    }
    resultFinal.success(result);


  }

  /**
   * Called on the analysis thread, so the channel call is posted to the activity's UI thread.
   */
  public void progressIs(String fileId,float progressFraction) {
    // called by the analyzing audiofile
    final HashMap progressParameters = new HashMap();

    progressParameters.put("id",fileId);
    progressParameters.put("progress",progressFraction);
    Log.d(TAG,"progress "+progressFraction);

    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        mMethodChannel.invokeMethod("analyzeProgress", progressParameters);
      }
    });
  }

  public Activity mActivity;
  public MethodChannel mMethodChannel;

  /**
   * The activity supplies the Context for the sample folder and the UI thread for replies. The
   * channel is kept for sending progress.
   */
  public AudioFilePlugin(Activity activity,MethodChannel methodChannel) {
    mActivity = activity;
    mMethodChannel = methodChannel;
    mAudioFiles = new HashMap();
  }
}
