/*
 * Holds the settings of one upload request, namely target URL, local file path, HTTP method,
 * headers and timeout, and returns them through getters.
 */
package fm.evermix.file_uploader;

import java.util.Map;

public class UploadTask {

  public String mUrl;
  public String mFilePath;
  public String mMethod;
  public Map<String, String> mHeaders;
  /**
   * Nothing in this class sets this field, so canShowNotification returns false unless a caller
   * assigns it.
   */
  public boolean mShowNotification = false;
  /**
   * Timeout in seconds. The constructor always overwrites this one-hour default.
   */
  public int mRequestTimeoutInSeconds = 3600;

  public UploadTask(
    final String url, final String filePath, final String method, final Map<String, String> headers, int requestTimeoutInSeconds) {
    this.mUrl = url;
    this.mFilePath = filePath;
    this.mMethod = method;
    this.mHeaders = headers;
    this.mRequestTimeoutInSeconds = requestTimeoutInSeconds;
  }

  public String getFilePath() {
    return mFilePath;
  }

  public String getURL() { return mUrl; }

  public Map<String, String> getHeaders() {
    return mHeaders;
  }

  public String getMethod() { return mMethod; }

  public boolean canShowNotification() {
    return mShowNotification;
  }

  public int getTimeout() { return mRequestTimeoutInSeconds; }
}
