/*
 * Checks the file uploader against a local HttpServer. For each request path, the server records
 * the method, the X-Token header and a hash of the body, and it answers 500 for /fail and 200
 * otherwise. Uploads are started over the channel without waiting. The test then follows the
 * uploadStatus calls to Dart, filtered by URL, and treats an upload as ended once its last status
 * is neither ENQUEUED nor RUNNING.
 */
package fm.evermix.file_uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fm.evermix.flutter.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderPluginTest {
  HttpServer server;
  final Map<String, String> received = new ConcurrentHashMap<>();
  final File dir = RuntimeEnvironment.getApplication().getFilesDir();
  DartSide dart;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets the server handle both uploads at once.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String path = exchange.getRequestURI().getPath();
      received.put(path, exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token")
          + " " + Arrays.hashCode(body));
      // A length of -1 sends the headers with no response body.
      exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, -1);
      exchange.close();
    });
    server.start();
    dart = DartSide.start();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /**
   * Returns the URL so that callers can filter statuses by it.
   */
  String upload(String url, File file, String method) {
    Map<String, Object> args = new HashMap<>();
    args.put("url", url);
    args.put("filePath", file.getPath());
    args.put("method", method);
    args.put("headers", Map.of("X-Token", "t"));
    args.put("timeout", 5);
    dart.call("fm.evermix/file_uploader", "upload", args);
    return url;
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  List<Map<?, ?>> statuses(String url) {
    List<Map<?, ?>> found = new ArrayList<>();
    for (DartSide.Call c : dart.callsOf("uploadStatus")) {
      if (((Map<?, ?>) c.arguments).get("url").equals(url)) found.add((Map<?, ?>) c.arguments);
    }
    return found;
  }

  boolean ended(String url) {
    List<Map<?, ?>> s = statuses(url);
    // An upload has ended only when its last status is something other than ENQUEUED or RUNNING.
    return !s.isEmpty() && (int) s.get(s.size() - 1).get("status") != UploadStatus.ENQUEUED
        && (int) s.get(s.size() - 1).get("status") != UploadStatus.RUNNING;
  }

  @Test
  public void twoUploadsAtOnceArriveWholeWithProgress() throws Exception {
    // 3 << 20 is 3 MiB of seeded random bytes, enough for several progress reports; the hash check
    // below proves that the body arrived intact.
    byte[] big = new byte[3 << 20];
    new Random(1).nextBytes(big);
    byte[] small = "small".getBytes();
    File bigFile = Files.write(new File(dir, "big.bin").toPath(), big).toFile();
    File smallFile = Files.write(new File(dir, "small.txt").toPath(), small).toFile();
    String put = upload(url("/put"), bigFile, "PUT");
    String post = upload(url("/post"), smallFile, "POST");
    assertTrue(DartSide.waitFor(() -> ended(put) && ended(post), 5000));

    assertEquals("PUT t " + Arrays.hashCode(big), received.get("/put"));
    assertEquals("POST t " + Arrays.hashCode(small), received.get("/post"));
    List<Map<?, ?>> s = statuses(put);
    assertEquals(UploadStatus.ENQUEUED, s.get(0).get("status"));
    assertEquals(UploadStatus.COMPLETE, s.get(s.size() - 1).get("status"));
    long last = 0;
    // Between the first ENQUEUED and the last COMPLETE, every status is RUNNING with strictly
    // rising progress, ending at the full byte count.
    for (Map<?, ?> running : s.subList(1, s.size() - 1)) {
      assertEquals(UploadStatus.RUNNING, running.get("status"));
      assertTrue((long) running.get("progress") > last);
      last = (long) running.get("progress");
    }
    assertEquals(big.length, last);
    assertTrue(s.size() > 4);
  }

  @Test
  public void failuresAreReportedWithAMessage() throws Exception {
    File file = Files.write(new File(dir, "a.txt").toPath(), "a".getBytes()).toFile();
    // Binding and then closing a socket yields a port with nothing listening, so the connection is
    // refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    closed.close();
    // A file that does not exist fails before any request is made, as the empty received entry for
    // /missing confirms.
    String missing = upload(url("/missing"), new File(dir, "none.bin"), "PUT");
    String fail = upload(url("/fail"), file, "POST");
    String refused = upload("http://127.0.0.1:" + closed.getLocalPort() + "/", file, "PUT");
    assertTrue(DartSide.waitFor(() -> ended(missing) && ended(fail) && ended(refused), 5000));

    for (String url : new String[] {missing, fail, refused}) {
      Map<?, ?> last = statuses(url).get(statuses(url).size() - 1);
      assertEquals(UploadStatus.FAILED, last.get("status"));
      assertTrue(last.get("message").toString().length() > 0);
    }
    // For an HTTP 500 reply, the failure message includes the status code.
    assertTrue(statuses(fail).get(statuses(fail).size() - 1).get("message").toString().contains("500"));
    assertEquals(null, received.get("/missing"));
  }
}
