// Stand-in server, not a product: one small JDK-only HTTP server (com.sun.net.httpserver)
// on 127.0.0.1 that replaces the outside servers the app talks to, told apart by path:
//   Xtream IPTV  /player_api.php, /get.php, /live|movie|series/<user>/<pass>/<id>.<ext>, /hls/...  (Iptv)
//   app panel    /<any>/app.php?route=<name>, /logo.php, /api/img/<file>                          (Panel)
//   sports API   .../jogos, .../jogos-hoje, .../jogos-amanha, .../ao-vivo                            (Sports)
//   images       /img/<name>.png (tiny PNGs computed from the name); video is computed by Media
//   test admin   /admin/records|heartbeats|register|claim|block                                     (Panel)
// Answers are computed from stubs/data/*.json and from the request. Start in-process with
// StubServer.start(18080) and StubServer.stop(); main() runs it by hand: java -cp <out> com.vellenix.stubs.StubServer [port] [dataDir]
package com.vellenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StubServer {
  public static final int DEFAULT_PORT = 18080;
  private static volatile StubServer current;

  private final HttpServer http;
  public final Iptv iptv;
  public final Panel panel;
  public final Sports sports;

  private StubServer(int port, File dataDir) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    iptv = new Iptv(this, read(dataDir, "iptv.json"));
    panel = new Panel(this, read(dataDir, "panel.json"));
    sports = new Sports(this, read(dataDir, "sports.json"));
    http.createContext("/", this::handle);
    http.setExecutor(Executors.newCachedThreadPool()); // live streams hold a thread each
    http.start();
  }

  /** Starts the server on 127.0.0.1:port (0 = any free port) with the data from stubs/data. */
  public static StubServer start(int port) throws IOException { return start(port, findDataDir()); }

  public static synchronized StubServer start(int port, File dataDir) throws IOException {
    // The app also probes https on the same address; a TLS hello is no request, and the JDK server
    // closes it after this many seconds instead of waiting for the client's read timeout.
    System.setProperty("sun.net.httpserver.maxReqTime", "1");
    stop();
    current = new StubServer(port, dataDir);
    return current;
  }

  /** The server started last, or null. */
  public static StubServer current() { return current; }

  /** Stops the server started last (if any). */
  public static synchronized void stop() { if (current != null) current.close(); }

  /** Stops this server and frees its port. */
  public void close() {
    http.stop(0);
    ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    if (current == this) current = null;
  }

  public int port() { return http.getAddress().getPort(); }

  /** http://127.0.0.1:PORT with no trailing slash: the Xtream DNS the panel hands out. */
  public String baseUrl() { return "http://127.0.0.1:" + port(); }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    StubServer s = args.length > 1 ? start(port, new File(args[1])) : start(port);
    System.out.println("stub server on " + s.baseUrl() + " (Ctrl+C to stop)");
  }

  private static File findDataDir() {
    String prop = System.getProperty("vellenix.stubs.data", System.getenv("VELLENIX_STUBS_DATA"));
    String[] tries = {prop, "stubs/data", "../stubs/data", "/work/main/stubs/data"};
    for (String t : tries) if (t != null && new File(t, "iptv.json").isFile()) return new File(t);
    throw new IllegalStateException("stubs/data not found; set -Dvellenix.stubs.data=<dir>");
  }

  private static Map<String, Object> read(File dir, String name) throws IOException {
    return Json.map(Json.parse(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)));
  }

  // ---- request / response ----

  /** One request: path, merged query + form fields (form wins), multipart files, headers. */
  public static final class Req {
    public String method, path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final Map<String, String> query = new LinkedHashMap<>();
    public HttpExchange ex;

    public String p(String k) { String v = params.get(k); return v == null ? "" : v.trim(); }
    public String header(String k) { String v = ex.getRequestHeaders().getFirst(k); return v == null ? "" : v; }
  }

  public static final class Res {
    final int code; final String type; final byte[] body; final Body stream;
    Res(int code, String type, byte[] body) { this(code, type, body, null); }
    Res(int code, String type, byte[] body, Body stream) { this.code = code; this.type = type; this.body = body; this.stream = stream; }
  }

  /** A response body written as it is made (chunked), e.g. a live stream. */
  public interface Body { void write(OutputStream os) throws Exception; }

  public static Res json(Object o) { return json(200, o); }
  public static Res json(int code, Object o) { return new Res(code, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8)); }
  public static Res text(int code, String type, String s) { return new Res(code, type, s.getBytes(StandardCharsets.UTF_8)); }
  public static Res bytes(String type, byte[] b) { return new Res(200, type, b); }
  public static Res stream(String type, Body b) { return new Res(200, type, new byte[0], b); }

  private void handle(HttpExchange ex) throws IOException {
    Res res;
    try {
      Req r = parse(ex);
      res = route(r);
    } catch (Exception e) {
      res = json(500, Json.obj("status", "error", "message", String.valueOf(e)));
    }
    ex.getResponseHeaders().set("Content-Type", res.type);
    ex.getResponseHeaders().set("Cache-Control", "no-store");
    // No kept-alive connections: a test restarts the server on the same port, and the app's
    // static clients would otherwise reuse a pooled connection to the stopped one.
    ex.getResponseHeaders().set("Connection", "close");
    boolean head = "HEAD".equals(ex.getRequestMethod());
    if (res.stream != null) {
      ex.sendResponseHeaders(res.code, head ? -1 : 0);
      try (OutputStream os = ex.getResponseBody()) { if (!head) res.stream.write(os); } catch (Exception gone) { /* client left */ }
      return;
    }
    int code = res.code, from = 0, to = res.body.length - 1;
    String range = ex.getRequestHeaders().getFirst("Range");
    if (code == 200 && range != null && range.matches("bytes=\\d*-\\d*") && res.body.length > 0) { // one byte range, for seeking
      String[] r = range.substring(6).split("-", -1);
      if (r[0].isEmpty()) from = Math.max(0, res.body.length - Integer.parseInt(r[1]));
      else { from = Integer.parseInt(r[0]); if (!r[1].isEmpty()) to = Math.min(to, Integer.parseInt(r[1])); }
      if (from > to) { ex.getResponseHeaders().set("Content-Range", "bytes */" + res.body.length); ex.sendResponseHeaders(416, -1); ex.close(); return; }
      code = 206;
      ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + res.body.length);
    }
    ex.getResponseHeaders().set("Accept-Ranges", "bytes");
    ex.sendResponseHeaders(code, head ? -1 : to - from + 1);
    try (OutputStream os = ex.getResponseBody()) { if (!head) os.write(res.body, from, to - from + 1); }
  }

  private Res route(Req r) throws Exception {
    String path = r.path;
    if (path.endsWith("/player_api.php")) return iptv.playerApi(r);
    if (path.endsWith("/get.php")) return iptv.m3u(r);
    if (path.matches("/(live|movie|series|hls)/.*")) return iptv.stream(r);
    if (path.endsWith("/app.php")) return panel.route(r);
    if (path.endsWith("/logo.php") || path.startsWith("/api/img/")) return panel.image(r);
    if (path.startsWith("/admin/")) return panel.admin(r);
    if (path.matches(".*/(jogos|jogos-hoje|jogos-amanha|ao-vivo)")) return sports.matches(r, path.substring(path.lastIndexOf('/') + 1));
    if (path.startsWith("/img/")) return bytes("image/png", png(path));
    return json(404, Json.obj("status", "error", "message", "not found: " + path));
  }

  private static Req parse(HttpExchange ex) throws IOException {
    Req r = new Req();
    r.ex = ex;
    r.method = ex.getRequestMethod();
    r.path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
    r.path = URLDecoder.decode(r.path.replace("+", "%2B"), "UTF-8");
    form(ex.getRequestURI().getRawQuery(), r.query);
    r.params.putAll(r.query);
    byte[] body = readAll(ex.getRequestBody());
    String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    if (ct.startsWith("multipart/form-data")) multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1"), r);
    else if (body.length > 0) form(new String(body, StandardCharsets.UTF_8), r.params);
    return r;
  }

  private static void form(String raw, Map<String, String> out) throws IOException {
    if (raw == null || raw.isEmpty()) return;
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
      out.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
  }

  /** Minimal multipart/form-data reader: text parts go to params, parts with a filename to files. */
  private static void multipart(byte[] body, String boundary, Req r) {
    byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int pos = indexOf(body, delim, 0);
    while (pos >= 0) {
      int start = pos + delim.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
      int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      int next = indexOf(body, delim, start);
      if (headEnd < 0 || next < 0) break;
      String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
      byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
      String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
      if (head.contains("filename=")) r.files.put(name, data);
      else r.params.put(name, new String(data, StandardCharsets.UTF_8));
      pos = next;
    }
  }

  private static int indexOf(byte[] hay, byte[] needle, int from) {
    outer:
    for (int i = from; i <= hay.length - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
      return i;
    }
    return -1;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  // ---- small computed media ----

  public static String sha256(String s) {
    try {
      StringBuilder b = new StringBuilder();
      for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
      return b.toString();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** A 16x16 PNG whose colour comes from the seed text (or an explicit #RRGGBB colour). */
  public static byte[] png(String seed) {
    int rgb = seed.matches("#[0-9A-Fa-f]{6}") ? Integer.parseInt(seed.substring(1), 16) : Integer.parseInt(sha256(seed).substring(0, 6), 16);
    int w = 16;
    byte[] raw = new byte[w * (1 + w * 3)];
    for (int y = 0, k = 0; y < w; y++) {
      raw[k++] = 0;
      for (int x = 0; x < w; x++) { raw[k++] = (byte) (rgb >> 16); raw[k++] = (byte) (rgb >> 8); raw[k++] = (byte) rgb; }
    }
    Deflater d = new Deflater();
    d.setInput(raw); d.finish();
    byte[] z = new byte[raw.length + 64];
    int zn = d.deflate(z);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
    chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
    chunk(out, "IDAT", java.util.Arrays.copyOf(z, zn));
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
    byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
    int n = data.length;
    out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
    out.write(t, 0, 4);
    out.write(data, 0, n);
    CRC32 crc = new CRC32();
    crc.update(t); crc.update(data);
    long c = crc.getValue();
    out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
  }
}
