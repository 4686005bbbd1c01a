/*
 * Stand-in for the app's update server, for runs and tests on this machine. It serves the APKs in
 * DIR/<product>/, named <name>-<version>.apk, on 127.0.0.1:
 *   GET /version/<product>/android  {"version", "url", "sha256"} of the newest APK; {} when the
 *                                   folder holds none; 404 when there is no such folder
 *   GET /files/<product>/<file>     the APK itself
 *   GET /sha256/<product>/<file>    its SHA-256 in hex, two spaces and the file's name
 * Run it with: java stubs/UpdateServer.java DIR [PORT]   (PORT defaults to 8080)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class UpdateServer {
  public static void main(String[] args) throws Exception {
    File dir = new File(args[0]);
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", ex -> {
      try { serve(dir, ex); } catch (Exception e) { send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
    });
    server.start();
    System.out.println("update server on http://127.0.0.1:" + port + " serving " + dir);
  }

  static void serve(File dir, HttpExchange ex) throws Exception {
    String[] p = ex.getRequestURI().getPath().split("/");
    File folder = p.length > 2 ? new File(dir, p[2]) : null;
    if (folder == null || !folder.isDirectory() || p.length != 4) { send(ex, 404, new byte[0]); return; }
    String base = "http://" + ex.getRequestHeaders().getFirst("Host");
    if (p[1].equals("version") && p[3].equals("android")) {
      File newest = null;
      for (File f : folder.listFiles()) {
        if (f.getName().endsWith(".apk") && (newest == null || compare(version(f), version(newest)) > 0)) newest = f;
      }
      String body = newest == null ? "{}" : "{\"version\":\"" + version(newest) + "\",\"url\":\"" + base + "/files/" + p[2] + "/"
          + newest.getName() + "\",\"sha256\":\"" + base + "/sha256/" + p[2] + "/" + newest.getName() + "\"}";
      send(ex, 200, body.getBytes(StandardCharsets.UTF_8));
      return;
    }
    File file = new File(folder, p[3]);
    if (!file.isFile()) { send(ex, 404, new byte[0]); return; }
    byte[] bytes = Files.readAllBytes(file.toPath());
    if (p[1].equals("files")) { send(ex, 200, bytes); return; }
    if (!p[1].equals("sha256")) { send(ex, 404, new byte[0]); return; }
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
    send(ex, 200, (hex + "  " + file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /** The version in <name>-<version>.apk: what stands between the last '-' and ".apk". */
  static String version(File apk) {
    String n = apk.getName();
    return n.substring(n.lastIndexOf('-') + 1, n.length() - ".apk".length());
  }

  /** Numeric order of dotted versions, so 5.10 ranks above 5.9; a missing part counts as 0. */
  static int compare(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      long u = i < x.length ? number(x[i]) : 0, v = i < y.length ? number(y[i]) : 0;
      if (u != v) return Long.compare(u, v);
    }
    return 0;
  }

  static long number(String part) {
    String digits = part.replaceAll("\\D", "");
    return digits.isEmpty() ? 0 : Long.parseLong(digits);
  }

  static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
  }
}
