/*
 * Callbacks that report progress against a total, and errors, for an upload URL.
 */
package fm.evermix.file_uploader;

public interface CountProgressListener {

  void OnProgress(String url, long total, long progress);

  void OnError(String message, String files, String url);

}
