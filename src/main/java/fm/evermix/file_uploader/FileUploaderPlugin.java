/*
 * Flutter method-channel plugin that uploads files. An "upload" call builds an UploadTask and runs
 * it on its own thread with HttpURLConnection, the file being the request body. The task's
 * UploadStatus codes go back over the channel as "uploadStatus" calls, on the main thread:
 * ENQUEUED, RUNNING with the bytes sent so far, then COMPLETE or FAILED with a message.
 */
package fm.evermix.file_uploader;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The progress and error callbacks are routed through the listener methods below, which turn them
 * into status maps for the channel.
 */
public class FileUploaderPlugin implements MethodCallHandler, CountProgressListener {
  public static final String TAG = "M2mFileUploaderPlugin";

  public MethodChannel mMethodChannel;
  /**
   * The Handler is on the main looper because channel calls must be made on the main thread, while
   * the upload itself runs on a worker thread.
   */
  public Handler       mHandler;

  public FileUploaderPlugin(MethodChannel methodChannel) {
    mMethodChannel = methodChannel;
    mHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Plugin registration.
   */
  public static void registerWith(Registrar registrar) {
    final MethodChannel channel = new MethodChannel(registrar.messenger(), "fm.evermix/file_uploader");
    channel.setMethodCallHandler(new FileUploaderPlugin(channel));
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    Log.i(TAG, "Method is " + call.method);

    if (call.method.equals("upload")) {
      final UploadTask task = new UploadTask(call.<String>argument("url"), call.<String>argument("filePath"),
        call.<String>argument("method"), call.<Map<String, String>>argument("headers"), call.<Integer>argument("timeout"));
      // ENQUEUED is posted before the thread starts, and every status goes through the same
      // main-thread queue, so it reaches Dart ahead of any status from that task.
      sendStatus(task.getURL(), UploadStatus.ENQUEUED, null);
      new Thread() {
        public void run() {
          upload(task);
        }
      }.start();
      // The call is answered at once; the upload's outcome only arrives through later uploadStatus
      // calls.
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  private void upload(UploadTask task) {
    String url = task.getURL();
    HttpURLConnection connection = null;

    // The file is closed on every path. A missing file throws FileNotFoundException, an
    // IOException, so it ends as a FAILED status.
    try (FileInputStream input = new FileInputStream(task.getFilePath())) {
      long total = input.getChannel().size();
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(task.getMethod());
      for (Map.Entry<String, String> header : task.getHeaders().entrySet()) {
        connection.setRequestProperty(header.getKey(), header.getValue());
      }
      // The timeout is in seconds: 30 becomes 30000 ms for connecting and again for each read.
      connection.setConnectTimeout(task.getTimeout() * 1000);
      connection.setReadTimeout(task.getTimeout() * 1000);
      connection.setDoOutput(true);
      // Fixed-length mode sends Content-Length as total and streams the body without buffering all
      // of it.
      connection.setFixedLengthStreamingMode(total);

      try (OutputStream output = connection.getOutputStream()) {
        byte[] buffer = new byte[65536];
        long progress = 0;
        int count;
        while ((count = input.read(buffer)) > 0) {
          output.write(buffer, 0, count);
          progress += count;
          // A 150000-byte file gives three RUNNING statuses with progress 65536, 131072 and
          // 150000, each posted separately.
          OnProgress(url, total, progress);
        }
      }

      // The response is read only after the output stream has been closed. code / 100 == 2 accepts
      // 200 to 299: 201 gives COMPLETE, while 404 gives FAILED with "Server answered 404" and the
      // server's message.
      int code = connection.getResponseCode();
      if (code / 100 == 2) {
        sendStatus(url, UploadStatus.COMPLETE, null);
      } else {
        OnError("Server answered " + code + " " + connection.getResponseMessage(), task.getFilePath(), url);
      }
    } catch (IOException e) {
      // File errors and network errors alike end here as one FAILED status carrying the
      // exception's text.
      OnError("Upload failed: " + e, task.getFilePath(), url);
    } finally {
      if (connection != null) {
        // Runs on success and on failure; connection stays null if the file could not be opened.
        connection.disconnect();
      }
    }
  }

  @Override
  public void OnProgress(String url, long total, long progress) {
    Map<String, Object> data = new HashMap<>();
    data.put("total", total);
    data.put("progress", progress);
    sendStatus(url, UploadStatus.RUNNING, data);
  }

  @Override
  public void OnError(String message, String files, String url) {
    Log.i(TAG, message + " (" + files + " to " + url + ")");
    Map<String, Object> data = new HashMap<>();
    data.put("message", message);
    data.put("filePath", files);
    sendStatus(url, UploadStatus.FAILED, data);
  }

  private void sendStatus(String url, int status, Map<String, Object> more) {
    // The given map is filled in rather than copied. It is final because the Runnable reads it
    // later on the main thread.
    final Map<String, Object> data = more != null ? more : new HashMap<String, Object>();
    data.put("url", url);
    data.put("status", status);
    mHandler.post(new Runnable() {
      public void run() {
        mMethodChannel.invokeMethod("uploadStatus", data);
      }
    });
  }
}
