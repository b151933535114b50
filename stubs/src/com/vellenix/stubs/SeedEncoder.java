// Stand-in tool: ENCODES our own panel URL into the form PanelApi.initialize reads from
// assets/config.json key "seed" (a seed without the "v3." prefix: every UTF-8 byte XOR 0x5a, then
// standard Base64). It encodes only; it decodes nothing of the app's.
// Run: java -cp <out> com.vellenix.stubs.SeedEncoder [url]   (default http://127.0.0.1:18080/)
package com.vellenix.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class SeedEncoder {
  private SeedEncoder() {}

  public static String encode(String url) {
    byte[] b = url.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < b.length; i++) b[i] = (byte) (b[i] ^ 0x5a);
    return Base64.getEncoder().encodeToString(b);
  }

  /** The assets/config.json text for a panel at http://127.0.0.1:port/ with the given app token. */
  public static String configJson(int port, String appToken) {
    return "{\n  \"app_token\": \"" + appToken + "\",\n  \"seed\": \"" + encode("http://127.0.0.1:" + port + "/") + "\"\n}\n";
  }

  public static void main(String[] args) {
    String url = args.length > 0 ? args[0] : "http://127.0.0.1:" + StubServer.DEFAULT_PORT + "/";
    System.out.println(encode(url));
  }
}
