/*
 * Integer codes for the states of an upload, running from UNDEFINED at 0 to PAUSED at 6.
 */
package fm.evermix.file_uploader;

public class UploadStatus {

  public static int UNDEFINED = 0;
  public static int ENQUEUED = 1;
  public static int FAILED = 2;
  public static int CANCELLED = 3;
  public static int COMPLETE = 4;
  public static int RUNNING = 5;
  public static int PAUSED = 6;
}
