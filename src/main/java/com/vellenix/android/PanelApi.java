/*
 * Builds every panel URL the app requests. The static block, and later initialize, decode a seed
 * into basePath and derive baseUrl from it by replacing "build"; initialize also reads the app
 * token from config. All builders read these shared static fields, so URLs made before initialize
 * use the built-in seed and the default token. getRouteUrl and buildRouteUrl both target app.php
 * under a decoded first segment, add a route parameter and, where required, append signRequest's
 * token, timestamp, nonce and HMAC. ImageUrls builds cache-busted image addresses, and PanelRoutes
 * names each route.
 */
package com.vellenix.android;

import kotlin.text.CharsKt;
import kotlin.io.TextStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import kotlin.text.Charsets;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;


import org.json.JSONObject;


public final class PanelApi {

   public static final PanelApi INSTANCE = new PanelApi();
   /**
    * Volatile, so a token set by initialize on one thread is visible to readers on others. While
    * it is blank, resolveAppToken substitutes its default.
    */
   private static volatile String appToken = "";
   /**
    * basePath is the decoded seed without trailing slashes; baseUrl is basePath with "build"
    * replaced, and every URL builder starts from baseUrl.
    */
   private static String basePath;
   private static String baseUrl;
   // Hex-encoded text that replaces "build" in the panel address
   private static final String buildKeyHex = "77617665";
   // Hex-encoded first path segment of the app endpoint
   private static final String pathSegmentHex = "617069";
   /**
    * The static block decodes this built-in value at class load, and initialize overwrites it with
    * the configured seed.
    */
   private static String panelSeed = "Mi4uKilgdXU7Kip0LjI/PC82NnQpMy4/";
   /**
    * Read outside the lock as a fast path and checked again inside it, so the config is loaded at
    * most once.
    */
   private static volatile boolean initialized;

   static {
      basePath = trimSlashes(INSTANCE.decodeSeed(panelSeed));
      String buildReplacement = INSTANCE.hexToString(buildKeyHex);
      baseUrl = trimSlashes(StringsKt.replace(basePath, "build", buildReplacement, false));
   }

   private PanelApi() {
   }

   public static final String getSupportUrl() {
      return getRouteUrl("suporte.php");
   }

   public static final String getTestUrl() {
      return PanelRoutes.test();
   }

   /**
    * Bit 2 of mask means the caller left out params, and MapsKt.emptyMap() supplies them.
    * PanelRoutes.users() passes null with this bit; without it, params.entrySet() would throw.
    */
   public static String buildRouteUrlWithDefaults(String route, Map params, int mask, Object unused) {
      if ((mask & 2) != 0) {
         params = MapsKt.emptyMap();
      }

      return buildRouteUrl(route, params);
   }

   /**
    * Removes every "..", turns backslashes into slashes and strips slashes at both ends. Example:
    * " ../img\logo.png/" becomes "../img\logo.png/", then "/img\logo.png/", then "/img/logo.png/",
    * and finally "img/logo.png".
    */
   private final String normalizePath(String path) {
      String clean = StringsKt.trim(path).toString();
      if (clean.length() == 0) {
         return "";
      } else {
         clean = StringsKt.replace(clean, "..", "", false);
         clean = StringsKt.replace(clean, '\\', '/', false);
         return StringsKt.trim(clean, '/');
      }
   }

   /**
    * The suffix check ignores case, so "Auth.PHP" is kept as it is while "auth" becomes
    * "auth.php". An empty path becomes ".php".
    */
   private final String withPhpExtension(String path) {
      String normalized = this.normalizePath(path);
      String result = normalized;
      if (!StringsKt.endsWith(normalized, ".php", true)) {
         result = normalized + ".php";
      }

      return result;
   }

   /**
    * Keeps only a-z, 0-9 and underscore after lowercasing, so "auth.php" becomes "authphp" and
    * "get-dns" becomes "getdns". If nothing remains, "home_web" is used.
    */
   private final String sanitizeRoute(String route) {
      String lower = StringsKt.trim(route).toString().toLowerCase(Locale.US);
      String cleaned = new kotlin.text.Regex("[^a-z0-9_]+").replace(lower, "");
      String result = cleaned;
      if (StringsKt.isBlank(cleaned)) {
         result = "home_web";
      }

      return result;
   }

   public static final String normalizePathFor(PanelApi self, String path) {
      return self.normalizePath(path);
   }

   public static final String withPhpFor(PanelApi self, String path) {
      return self.withPhpExtension(path);
   }

   /**
    * Bit 8 sets action to null and bit 16 swaps extraParams for the MapsKt.emptyMap() default. Other bits
    * are ignored.
    */
   public static String buildRequestUrlWithDefaults(String baseUrl, String username, String password, String action, Map extraParams, int mask, Object unused) {
      if ((mask & 8) != 0) {
         action = null;
      }

      if ((mask & 16) != 0) {
         extraParams = MapsKt.emptyMap();
      }

      return buildRequestUrl(baseUrl, username, password, action, extraParams);
   }

   public static final String addTimestamp(PanelApi self, String url, long timestamp) {
      return self.addTimestampParam(url, timestamp);
   }

   /**
    * Trims each part of spaces and then slashes, drops blank parts and joins the rest with single
    * slashes; the base loses only its trailing slashes. Example: ("root/", " /api/ ", "",
    * "app.php") gives "root/api/app.php". A blank base returns just the joined parts.
    */
   public static final String joinPaths(String base, String... parts) {
      String result = trimSlashes(base);
      ArrayList<String> trimmedParts = new ArrayList<>(parts.length);
      for (String part : parts) {
         trimmedParts.add(StringsKt.trim(StringsKt.trim(part).toString(), '/'));
      }

      Collection<String> nonBlankParts = new ArrayList<>();
      Iterator<String> iterator = trimmedParts.iterator();

      while (iterator.hasNext()) {
         String part = iterator.next();
         if (!StringsKt.isBlank(part)) {
            nonBlankParts.add(part);
         }
      }

      // A limit of -1 means no truncation, so the "..." marker never appears.
      String tail = CollectionsKt.joinToString(nonBlankParts, "/", "", "", -1, "...", null);
      if (StringsKt.isBlank(result)) {
         result = tail;
      } else if (!StringsKt.isBlank(tail)) {
         result = result + "/" + tail;
      }

      return result;
   }

   public static final String getImageUrl(String imagePath) {
      // Only "logo.png", in any letter case, goes through the logo.php script. Every other name is
      // served from api/img with the cache-buster.
      return StringsKt.equals(imagePath, "logo.png", true) ? ImageUrls.getLogoUrl() : ImageUrls.getImageUrl(imagePath, true);
   }

   // Reads assets/config.json; any failure yields an empty object
   private final JSONObject loadConfig(Context context) {
      try {
         BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("config.json"), Charsets.UTF_8), 8192);
         String text;
         try {
            text = TextStreamsKt.readText(reader);
         } catch (Throwable error) {
            // closeFinally closes the reader and attaches any close failure to the read error
            // before rethrowing; the outer catch then returns the empty object.
            CloseableKt.closeFinally(reader, error);
            throw error;
         }

         CloseableKt.closeFinally(reader, null);
         return new JSONObject(text);
      } catch (Exception e) {
         return new JSONObject();
      }
   }

   public static final String getAuthUrl() {
      return PanelRoutes.auth();
   }

   public static final String getAuthEndpoint() {
      return PanelRoutes.auth();
   }

   public static final String getDeviceCheckUrl() {
      return PanelRoutes.deviceCheck();
   }

   public static final String getDnsUrl() {
      return PanelRoutes.dns();
   }

   public static final String getPurchaseKeyUrl() {
      return PanelRoutes.purchaseKey();
   }

   public static final String getPurchaseKeyEndpoint() {
      return PanelRoutes.purchaseKey();
   }

   /**
    * Keeps the route readable rather than stripping it as buildRouteUrl does: "get_dns.php"
    * becomes route=get_dns. Signing depends on requiresSignature, so "auth.php" yields
    * baseUrl/<segment>/app.php?route=auth followed by the signature parameters.
    */
   public static final String getRouteUrl(String route) {
      PanelApi api = INSTANCE;
      String phpPath = api.withPhpExtension(route);
      String routeName = api.resolveRoute(phpPath);
      String base = baseUrl;
      String[] segments = new String[]{api.hexToString(pathSegmentHex), "app.php"};
      String app = joinPaths(base, segments);
      String url = api.addQueryParam(app, "route", routeName);
      return PanelRoutes.requiresSignature(phpPath) ? api.signRequest(url, routeName) : url;
   }

   public static final String getThemeListUrl() {
      return PanelRoutes.theme();
   }

   public static final String getThemeUrl() {
      return PanelRoutes.appTheme();
   }

   public static final String getUserUrl() {
      return PanelRoutes.user();
   }

   public static final String getHeartbeatUrl() {
      return PanelRoutes.heartbeat();
   }

   /**
    * Trims whitespace and then only trailing slashes, so a leading slash survives: " /a/b// "
    * gives "/a/b". Null or blank input gives "".
    */
   public static final String trimSlashes(String input) {
      String trimmed = input != null ? StringsKt.trim(input).toString() : null;
      if (trimmed == null) {
         trimmed = "";
      }

      if (StringsKt.isBlank(trimmed)) {
         return "";
      } else {
         return StringsKt.trimEnd(trimmed, '/');
      }
   }

   public static final String buildRequestUrl(String baseUrl, String username, String password, String action, Map extraParams) {
      return XtreamUrls.buildPlayerApiUrl(baseUrl, username, password, action, extraParams);
   }

   /**
    * Always signs, and does so before the extra params are added. Because addQueryParam keeps keys
    * that are already present, params cannot replace route or any app_ field. Entries with a blank
    * key or a null or blank value are skipped. params must be non-null, and its keys and values
    * must be Strings or the casts throw.
    */
   public static final String buildRouteUrl(String route, Map params) {
      PanelApi api = INSTANCE;
      String routeName = api.sanitizeRoute(route);
      String base = baseUrl;
      String[] segments = new String[]{api.hexToString(pathSegmentHex), "app.php"};
      String url = joinPaths(base, segments);
      url = api.addQueryParam(url, "route", routeName);
      url = api.signRequest(url, routeName);

      for (Object item : params.entrySet()) {
         Map.Entry entry = (Map.Entry) item;
         String key = (String) entry.getKey();
         String value = (String) entry.getValue();
         if (!StringsKt.isBlank(key) && value != null && !StringsKt.isBlank(value)) {
            url = INSTANCE.addQueryParam(url, key, value);
         }
      }

      return url;
   }

   // "remote_cmd" and "thefulltv_webhook" map to themselves; every other route is used as is
   private final String resolveRoute(String route) {
      // substringBeforeLast cuts at the last ".php", and the inner withPhpExtension guarantees a
      // suffix to cut; for example "get_dns" and "get_dns.php" both give "get_dns".
      String name = StringsKt.trim(StringsKt.trim(StringsKt.substringBeforeLast(withPhpExtension(route), ".php", withPhpExtension(route))).toString(), '/');
      String alias = "remote_cmd";
      if (!"remote_cmd".equals(name)) {
         alias = "thefulltv_webhook";
         if (!"thefulltv_webhook".equals(name)) {
            return name;
         }
      }

      name = alias;
      return name;
   }

   // Adds token, timestamp, nonce and the HMAC-SHA256 signature of protocol 3
   private final String signRequest(String url, String route) {
      String appToken = this.resolveAppToken();
      String signed = this.addQueryParam(url, "app_token", appToken);
      // The timestamp is in whole seconds.
      String ts = String.valueOf(System.currentTimeMillis() / 1000L);
      // The nonce is nanoTime in base 16 plus the first three route characters, with any '-' from
      // a negative value removed. For example, nanoTime 255 and route "auth" give "ffaut".
      String nanoHex = Long.toString(System.nanoTime(), CharsKt.checkRadix(16));
      String nonce = StringsKt.replace(nanoHex + StringsKt.take(route, 3), "-", "", false);
      // Example payload: route "auth", ts 1000 and nonce "ffaut" give "auth|1000|ffaut|3". The
      // HMAC key is the token followed by a colon and a fixed suffix.
      String payload = this.sanitizeRoute(route) + "|" + ts + "|" + nonce + "|3";
      String signature = this.hmacSha256Hex(appToken + ":YOUR_PANEL_SIGNING_SECRET", payload);
      // These are appended after app_token in this order. Since addQueryParam keeps existing keys,
      // a URL already carrying app_ts or app_sig keeps its old value.
      signed = this.addQueryParam(signed, "app_protocol", "3");
      signed = this.addQueryParam(signed, "app_ts", ts);
      signed = this.addQueryParam(signed, "app_nonce", nonce);
      return this.addQueryParam(signed, "app_sig", signature);
   }

   public static final String getAppToken() {
      return INSTANCE.resolveAppToken();
   }

   private final String decodeXorBase64(String value) {
      String result = "";
      if (StringsKt.isBlank(value)) {
         return "";
      } else {
         try {
            // Flag 0 is Base64.DEFAULT. Each decoded byte is XORed with 0x5a and the result read
            // as UTF-8; any decode failure returns "".
            byte[] raw = Base64.decode(value, 0);
            byte[] out = new byte[raw.length];

            for (int i = 0; i < raw.length; ++i) {
               out[i] = (byte) (raw[i] ^ 0x5a);
            }

            result = new String(out, Charsets.UTF_8);
         } catch (Exception e) {
         }

         return result;
      }
   }

   // URL-safe Base64 after "v3.", read backwards and XORed with a position-dependent key
   private final String decodeV3Payload(String value) {
      String result = "";

      try {
         String encoded = StringsKt.substringAfter(value, "v3.", value);
         encoded = StringsKt.replace(encoded, '-', '+', false);
         encoded = StringsKt.replace(encoded, '_', '/', false);
         // Padding restores a multiple of four; for example, a 10-character body gets two '='
         // signs.
         int padLength = (4 - encoded.length() % 4) % 4;
         String padding = "====".substring(0, padLength);
         byte[] obfuscated = Base64.decode(encoded + padding, 0);
         char[] out = new char[obfuscated.length];

         for (int i = 0; i < obfuscated.length; ++i) {
            // Output i comes from byte n-1-i, XORed with ((source*37+19) ^ n*11) & 0xff and then
            // with 0xa7. For n = 2 and i = 0, byte 1 is read with key 56 ^ 22 = 46. Each byte
            // becomes one char, so multi-byte UTF-8 is not rebuilt.
            int source = obfuscated.length - 1 - i;
            int key = (source * 37 + 19 ^ obfuscated.length * 11) & 0xff;
            out[i] = (char) (obfuscated[source] & 0xff ^ key ^ 0xa7);
         }

         result = new String(out);
      } catch (Exception e) {
      }

      return result;
   }

   private final String decodeSeed(String seed) {
      String trimmed = StringsKt.trim(seed).toString();
      if (StringsKt.isBlank(trimmed)) {
         return "";
      } else {
         String decoded;
         // The "v3." prefix is matched ignoring case; anything else goes through the single-key
         // XOR decoder.
         if (StringsKt.startsWith(trimmed, "v3.", true)) {
            decoded = decodeV3Payload(trimmed);
         } else {
            decoded = decodeXorBase64(trimmed);
         }

         return decoded;
      }
   }

   // Appends key=value unless the key is already present in the URL
   public final String addQueryParam(String baseUrl, String key, String value) {
      key = StringsKt.trim(key).toString();
      // A blank URL or key returns the URL unchanged. The value is URL-encoded but the key is
      // appended raw, so keys must already be URL-safe.
      if (!StringsKt.isBlank(baseUrl) && !StringsKt.isBlank(key)) {
         String encoded = urlEncode(value);
         // The match is anchored on start, '?' or '&', so looking for "t=" does not match inside
         // "app_t=".
         kotlin.text.Regex keyPattern = new kotlin.text.Regex("(?:^|[?&])" + kotlin.text.Regex.Companion.escape(key) + "=");
         if (keyPattern.containsMatchIn(baseUrl)) {
            return baseUrl;
         } else {
            return baseUrl + (StringsKt.contains(baseUrl, "?", false) ? "&" : "?") + key + "=" + encoded;
         }
      } else {
         return baseUrl;
      }
   }

   private final String addTimestampParam(String baseUrl, long timestamp) {
      // Unlike addQueryParam, this appends t unconditionally, so calling it twice gives two t
      // parameters.
      return baseUrl + (StringsKt.contains(baseUrl, "?", false) ? "&" : "?") + "t=" + timestamp;
   }

   private final String urlEncode(String value) {
      String encoded;
      try {
         // URLEncoder uses form encoding, so a space becomes '+'.
         encoded = URLEncoder.encode(value, "UTF-8");
      } catch (Exception e) {
         encoded = value;
      }

      return encoded;
   }

   private final String resolveAppToken() {
      String token = appToken;
      String result = token;
      if (StringsKt.isBlank(token)) {
         result = "YOUR_APP_TOKEN";
      }

      return result;
   }

   private final String hmacSha256Hex(String secret, String message) {
      String result = "";
      try {
         Mac mac = Mac.getInstance("HmacSHA256");
         Charset charset = Charsets.UTF_8;
         byte[] keyBytes = secret.getBytes(charset);
         mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
         byte[] messageBytes = message.getBytes(charset);
         // On success this gives 64 lowercase hex characters. If the MAC cannot be set up it
         // returns "", and app_sig is then sent empty.
         result = ArraysKt.joinToString(mac.doFinal(messageBytes), "", "", "", -1, "...", HexByteFormatter.instance);
      } catch (Exception e) {
      }

      return result;
   }

   private final String hexToString(String hex) {
      if (StringsKt.isBlank(hex)) {
         return "";
      } else {
         StringBuilder out = new StringBuilder();
         int next;

         // Each pair of hex digits becomes one char; for example "4142" gives "AB". A trailing odd
         // digit is dropped, and a non-hex pair throws NumberFormatException.
         for (int i = 0; i + 1 < hex.length(); i = next) {
            next = i + 2;
            String pair = hex.substring(i, next);
            out.append((char) Integer.parseInt(pair, CharsKt.checkRadix(16)));
         }

         return out.toString();
      }
   }

   public static final void initialize(Context context) {
      if (initialized) {
         return;
      }

      PanelApi api = INSTANCE;
      synchronized (api) {
         if (!initialized) {
            // The token is looked up under app_token, then token, else the default. The seed is
            // looked up under seed, then token_url, then panel_seed, else the built-in value.
            JSONObject config = api.loadConfig(context);
            String token = StringsKt.trim(config.optString("app_token")).toString();
            if (StringsKt.isBlank(token)) {
               token = StringsKt.trim(config.optString("token")).toString();
            }

            appToken = StringsKt.isBlank(token) ? "YOUR_APP_TOKEN" : token;
            String seed = StringsKt.trim(config.optString("seed")).toString();
            if (StringsKt.isBlank(seed)) {
               seed = StringsKt.trim(config.optString("token_url")).toString();
            }

            if (StringsKt.isBlank(seed)) {
               seed = StringsKt.trim(config.optString("panel_seed")).toString();
            }

            if (StringsKt.isBlank(seed)) {
               seed = "Mi4uKilgdXU7Kip0LjI/PC82NnQpMy4/";
            }

            panelSeed = seed;
            String decodedPath = trimSlashes(api.decodeSeed(seed));
            // If the chosen seed decodes to blank, basePath falls back to the built-in seed, so
            // baseUrl is never built from an empty path.
            basePath = StringsKt.isBlank(decodedPath) ? trimSlashes(api.decodeSeed("Mi4uKilgdXU7Kip0LjI/PC82NnQpMy4/")) : decodedPath;
            String buildReplacement = api.hexToString(buildKeyHex);
            baseUrl = trimSlashes(StringsKt.replace(basePath, "build", buildReplacement, false));
            // Resets the image timestamp, so image URLs built from the new baseUrl also carry a
            // fresh t value.
            ImageUrls.refreshCacheBuster();
            initialized = true;
         }
      }
   }

   public final String getBasePath() {
      return basePath;
   }

   public final String getBaseUrl() {
      return baseUrl;
   }

   public static final class ImageUrls {

      public static final ImageUrls INSTANCE = new ImageUrls();
      /**
       * Volatile and set at class load; refreshCacheBuster replaces it, changing every later image
       * URL's t parameter.
       */
      private static volatile long cacheBuster = System.currentTimeMillis();

      private ImageUrls() {
      }

      public static final String getLogoUrl() {
         return getScriptImageUrl("logo.php", true);
      }

      public static final String getImageUrl(String fileName, boolean addTimestamp) {
         PanelApi api = PanelApi.INSTANCE;
         String base = api.getBaseUrl();
         // Produces baseUrl/api/img/<normalized name>, plus t=<cacheBuster> when requested. The
         // literal "api" here is separate from the decoded route segment.
         String[] parts = new String[]{"api", "img", PanelApi.normalizePathFor(api, fileName)};
         String url = PanelApi.joinPaths(base, parts);
         return addTimestamp ? PanelApi.addTimestamp(api, url, cacheBuster) : url;
      }

      public static final String getScriptImageUrl(String fileName, boolean addTimestamp) {
         PanelApi api = PanelApi.INSTANCE;
         String base = api.getBaseUrl();
         String[] parts = new String[]{PanelApi.withPhpFor(api, fileName)};
         String url = PanelApi.joinPaths(base, parts);
         // For "logo.php" this gives baseUrl/logo.php?app_image=1, plus &t=<cacheBuster> when
         // requested.
         url = api.addQueryParam(url, "app_image", "1");
         return addTimestamp ? PanelApi.addTimestamp(api, url, cacheBuster) : url;
      }

      public static final void refreshCacheBuster() {
         cacheBuster = System.currentTimeMillis();
      }
   }

   /**
    * Each method passes a fixed PHP file name to getRouteUrl, except users, which goes through
    * buildRouteUrl with no extra params.
    */
   public static final class PanelRoutes {

      public static final PanelRoutes INSTANCE = new PanelRoutes();

      private PanelRoutes() {
      }

      public static final String accessRules() {
         return PanelApi.getRouteUrl("get_access_rules.php");
      }

      public static final String ackMacMessage() {
         return PanelApi.getRouteUrl("ack_mac_message.php");
      }

      public static final String appTheme() {
         return PanelApi.getRouteUrl("app_theme.php");
      }

      public static final String auth() {
         return PanelApi.getRouteUrl("auth.php");
      }

      public static final String deviceCheck() {
         return PanelApi.getRouteUrl("device_check.php");
      }

      public static final String dns() {
         return PanelApi.getRouteUrl("get_dns.php");
      }

      public static final String macMessage() {
         return PanelApi.getRouteUrl("get_mac_message.php");
      }

      public static final String purchaseKey() {
         return PanelApi.getRouteUrl("get_purchase_key.php");
      }

      public static final String theme() {
         return PanelApi.getRouteUrl("get_theme.php");
      }

      public static final String user() {
         return PanelApi.getRouteUrl("get_usuario.php");
      }

      public static final String heartbeat() {
         return PanelApi.getRouteUrl("heartbeat.php");
      }

      public static final String realtimeCheck() {
         return PanelApi.getRouteUrl("realtime_check.php");
      }

      public static final String test() {
         return PanelApi.getRouteUrl("teste.php");
      }

      public static final String updateProfile() {
         return PanelApi.getRouteUrl("update_profile.php");
      }

      public static final String users() {
         return PanelApi.buildRouteUrlWithDefaults("users", null, 2, null);
      }

      public static final String expiryConfig() {
         return PanelApi.getRouteUrl("vencimento_config.php");
      }

      // Every route except the webhook is signed
      public static final boolean requiresSignature(String route) {
         // withPhpFor normalizes first, so a route written without ".php" or with surrounding
         // slashes still matches the webhook name, ignoring case.
         return !StringsKt.equals(PanelApi.withPhpFor(PanelApi.INSTANCE, route), "thefulltv_webhook.php", true);
      }
   }
}
