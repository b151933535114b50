// Stand-in: the Xtream-style IPTV server a user's account lives on, built from
// stubs/data/iptv.json. player_api.php (user_info/server_info and the catalogue, info and short
// EPG actions), get.php (m3u_plus / m3u) and stream paths that serve tiny computed media.
package com.vellenix.stubs;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import static com.vellenix.stubs.Json.list;
import static com.vellenix.stubs.Json.map;
import static com.vellenix.stubs.Json.num;
import static com.vellenix.stubs.Json.obj;
import static com.vellenix.stubs.Json.str;

public final class Iptv {
  private final StubServer srv;
  private final Map<String, Object> data;
  /** Accounts by username; each has password, exp_date (epoch s), status, is_trial, max_connections. */
  final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();

  Iptv(StubServer srv, Map<String, Object> data) {
    this.srv = srv;
    this.data = data;
    long now = now();
    for (Object o : list(data.get("accounts"))) {
      Map<String, Object> a = map(o);
      if (!a.containsKey("exp_date")) a.put("exp_date", now + num(a, "exp_days", 30) * 86400L);
      a.put("created_at", now - 90 * 86400L);
      accounts.put(str(a, "username"), a);
    }
  }

  static long now() { return System.currentTimeMillis() / 1000L; }

  /** Adds (or replaces) an account, as the panel does for trials and new lines. */
  public Map<String, Object> addAccount(String user, String pass, long expDate, boolean trial) {
    Map<String, Object> a = obj("username", user, "password", pass, "exp_date", expDate, "status", "Active",
        "is_trial", trial, "max_connections", 1L, "created_at", now());
    accounts.put(user, a);
    return a;
  }

  /** Adds a VOD category, or a movie to the catalogue (as the panel does when titles are added later). */
  public void addVodCategory(String id, String name) { list(data.get("vod_categories")).add(obj("id", id, "name", name)); }

  public void addMovie(long id, String name, String cat) { list(data.get("movies")).add(obj("id", id, "name", name, "cat", cat)); }

  /** The account when user+password match, else null. */
  public Map<String, Object> account(String user, String pass) {
    Map<String, Object> a = accounts.get(user);
    return a != null && str(a, "password").equals(pass) ? a : null;
  }

  /** "Active", "Expired", "Disabled", "Banned" (computed against the clock). */
  public static String status(Map<String, Object> a) {
    String s = str(a, "status").isEmpty() ? "Active" : str(a, "status");
    return s.equals("Active") && num(a, "exp_date", 0) <= now() ? "Expired" : s;
  }

  // ---- player_api.php ----

  StubServer.Res playerApi(StubServer.Req r) {
    Map<String, Object> a = account(r.p("username"), r.p("password"));
    boolean ok = a != null && status(a).equals("Active");
    String action = r.p("action");
    if (!ok) {
      Map<String, Object> ui = obj("auth", 0L);
      if (a != null) ui.put("status", status(a));
      return StubServer.json(obj("user_info", ui));
    }
    String cat = r.p("category_id").isEmpty() ? r.p("cat_id") : r.p("category_id");
    if (cat.equals("0")) cat = "";
    // Some panels list nothing through the API and serve the catalogue only as get.php's M3U.
    if ("true".equals(String.valueOf(a.get("m3u_only"))) && action.matches("get_live_streams|get_vod_streams|get_series"))
      return StubServer.json(new java.util.ArrayList<>());
    switch (action) {
      case "": return StubServer.json(obj("user_info", userInfo(a), "server_info", serverInfo(r)));
      case "get_live_categories": return StubServer.json(categories("live_categories"));
      case "get_vod_categories": return StubServer.json(categories("vod_categories"));
      case "get_series_categories": return StubServer.json(categories("series_categories"));
      case "get_live_streams": return StubServer.json(liveStreams(cat, a));
      case "get_vod_streams": return StubServer.json(vodStreams(cat));
      case "get_series": return StubServer.json(seriesList(cat));
      case "get_vod_info": return vodInfo(r.p("vod_id"));
      case "get_series_info": return seriesInfo(r.p("series_id"));
      case "get_short_epg": {
        int limit = (int) Math.max(1, Math.min(50, parseLong(r.p("limit"), 4)));
        return StubServer.json(obj("epg_listings", shortEpg(r.p("stream_id"), limit)));
      }
      default: return StubServer.json(new ArrayList<>());
    }
  }

  private Map<String, Object> userInfo(Map<String, Object> a) {
    String user = str(a, "username");
    List<String> formats = new ArrayList<>();
    formats.add("m3u8"); formats.add("ts");
    // active_cons is always "0", and max_connections is only reported here, never checked when a
    // stream is served, so any number of streams play at once. A real Xtream-style server counts
    // open connections and refuses those above the limit.
    return obj("username", user, "password", str(a, "password"), "message", "Bem-vindo, " + user,
        "auth", 1L, "status", status(a), "exp_date", String.valueOf(num(a, "exp_date", 0)),
        "is_trial", Json.bool(a, "is_trial", false) ? "1" : "0", "active_cons", "0",
        "created_at", String.valueOf(num(a, "created_at", 0)), "max_connections", String.valueOf(num(a, "max_connections", 1)),
        "allowed_output_formats", formats);
  }

  private Map<String, Object> serverInfo(StubServer.Req r) {
    long now = now();
    return obj("url", "127.0.0.1", "port", String.valueOf(srv.port()), "https_port", "", "server_protocol", "http", "timezone", "UTC", "timestamp_now", now, "time_now", fmt(now));
  }

  private List<Object> categories(String key) {
    List<Object> out = new ArrayList<>();
    for (Object o : list(data.get(key))) {
      Map<String, Object> c = map(o);
      out.add(obj("category_id", str(c, "id"), "category_name", str(c, "name"), "parent_id", 0L));
    }
    return out;
  }

  private String catName(String key, String id) {
    for (Object o : list(data.get(key))) if (str(map(o), "id").equals(id)) return str(map(o), "name");
    return "";
  }

  private String img(String name) { return srv.baseUrl() + "/img/" + name + ".png"; }

  private static List<Object> ids(String cat) {
    List<Object> l = new ArrayList<>();
    l.add(parseLong(cat, 0));
    return l;
  }

  /** A channel marked "playlist" is published by direct_source as a one-entry .m3u on this server. */
  private List<Object> liveStreams(String cat, Map<String, Object> a) {
    List<Object> out = new ArrayList<>();
    int n = 0;
    for (Object o : list(data.get("live"))) {
      Map<String, Object> c = map(o);
      n++;
      if (!cat.isEmpty() && !cat.equals(str(c, "cat"))) continue;
      out.add(obj("num", (long) n, "name", str(c, "name"), "stream_type", "live", "stream_id", num(c, "id", 0),
          "stream_icon", img("ch" + str(c, "id")), "epg_channel_id", str(c, "epg"), "added", String.valueOf(now() - 86400 * n),
          "category_id", str(c, "cat"), "category_ids", ids(str(c, "cat")), "direct_source", Json.bool(c, "playlist", false)
              ? srv.baseUrl() + "/live/" + str(a, "username") + "/" + str(a, "password") + "/" + str(c, "id") + ".m3u" : ""));
    }
    return out;
  }

  private Map<String, Object> movieItem(Map<String, Object> m, int n) {
    String id = str(m, "id");
    double rating = m.get("rating") instanceof Number ? ((Number) m.get("rating")).doubleValue() : 0;
    List<Object> backdrops = new ArrayList<>();
    backdrops.add(img("backdrop" + id));
    return obj("num", (long) n, "name", str(m, "name"), "title", str(m, "name"), "year", str(m, "year"),
        "stream_id", num(m, "id", 0), "stream_icon", Json.bool(m, "icon", true) ? img("poster" + id) : "",
        "rating", String.valueOf(rating), "rating_5based", Math.round(rating * 5) / 10.0,
        "added", String.valueOf(now() - 3600L * n), "category_id", str(m, "cat"), "category_ids", ids(str(m, "cat")),
        "container_extension", str(m, "ext").isEmpty() ? "mp4" : str(m, "ext"), "direct_source", "", "plot", str(m, "plot"), "backdrop_path", backdrops);
  }

  private List<Object> vodStreams(String cat) {
    List<Object> out = new ArrayList<>();
    int n = 0;
    for (Object o : list(data.get("movies"))) {
      n++;
      if (cat.isEmpty() || cat.equals(str(map(o), "cat"))) out.add(movieItem(map(o), n));
    }
    return out;
  }

  private Map<String, Object> seriesItem(Map<String, Object> s, int n) {
    String id = str(s, "id");
    double rating = s.get("rating") instanceof Number ? ((Number) s.get("rating")).doubleValue() : 0;
    List<Object> backdrops = new ArrayList<>();
    backdrops.add(img("backdrop" + id));
    return obj("num", (long) n, "name", str(s, "name"), "title", str(s, "name"), "year", str(s, "year"),
        "series_id", num(s, "id", 0), "cover", img("cover" + id), "plot", str(s, "plot"),
        "genre", str(s, "genre"), "last_modified", String.valueOf(now() - 7200L * n),
        "rating", String.valueOf(rating), "rating_5based", Math.round(rating * 5) / 10.0, "backdrop_path", backdrops, "category_id", str(s, "cat"), "category_ids", ids(str(s, "cat")));
  }

  private List<Object> seriesList(String cat) {
    List<Object> out = new ArrayList<>();
    int n = 0;
    for (Object o : list(data.get("series"))) {
      n++;
      if (cat.isEmpty() || cat.equals(str(map(o), "cat"))) out.add(seriesItem(map(o), n));
    }
    return out;
  }

  private Map<String, Object> find(String key, String id) {
    for (Object o : list(data.get(key))) if (str(map(o), "id").equals(id)) return map(o);
    return null;
  }

  private StubServer.Res vodInfo(String id) {
    Map<String, Object> m = find("movies", id);
    if (m == null) return StubServer.json(obj("info", new ArrayList<>(), "movie_data", new ArrayList<>()));
    Map<String, Object> item = movieItem(m, 1);
    int mins = (int) num(m, "minutes", 100);
    Map<String, Object> info = obj("movie_image", img("poster" + id), "cover_big", img("poster" + id),
        "name", str(m, "name"), "o_name", str(m, "name"), "plot", str(m, "plot"), "description", str(m, "plot"),
        "genre", str(m, "genre"), "releasedate", str(m, "year") + "-03-10", "rating", item.get("rating"),
        "duration_secs", (long) mins * 60, "duration", String.format("%02d:%02d:00", mins / 60, mins % 60),
        "backdrop_path", item.get("backdrop_path"), "tmdb_id", "");
    Map<String, Object> md = obj("stream_id", item.get("stream_id"), "name", str(m, "name"), "title", str(m, "name"),
        "year", str(m, "year"), "added", item.get("added"), "category_id", str(m, "cat"), "category_ids", item.get("category_ids"),
        "container_extension", item.get("container_extension"), "direct_source", "");
    return StubServer.json(obj("info", info, "movie_data", md));
  }

  /** Episode id = series id * 1000 + season * 100 + episode number. */
  static long episodeId(long seriesId, int season, int ep) { return seriesId * 1000 + season * 100L + ep; }

  private StubServer.Res seriesInfo(String id) {
    Map<String, Object> s = find("series", id);
    if (s == null) return StubServer.json(obj("seasons", new ArrayList<>(), "info", new ArrayList<>(), "episodes", new ArrayList<>()));
    long sid = num(s, "id", 0);
    List<Object> seasons = new ArrayList<>();
    Map<String, Object> episodes = new java.util.LinkedHashMap<>();
    int sn = 0;
    for (Object season : list(s.get("seasons"))) {
      sn++;
      List<Object> eps = new ArrayList<>();
      int en = 0;
      for (Object title : list(season)) {
        en++;
        long eid = episodeId(sid, sn, en);
        eps.add(obj("id", String.valueOf(eid), "episode_num", (long) en, "title", str(s, "name") + " - S" + two(sn) + "E" + two(en) + " - " + title,
            "container_extension", "mp4", "season", (long) sn, "added", String.valueOf(now() - 86400L * en),
            "direct_source", "", "info", obj("movie_image", img("ep" + eid), "plot", "Episódio " + en + ": " + title,
                "duration_secs", 2700L, "duration", "00:45:00", "rating", "")));
      }
      episodes.put(String.valueOf(sn), eps);
      seasons.add(obj("season_number", (long) sn, "name", "Temporada " + sn, "episode_count", (long) en,
          "cover", img("cover" + id + "s" + sn), "air_date", str(s, "year") + "-0" + Math.min(9, sn) + "-01"));
    }
    Map<String, Object> info = seriesItem(s, 1);
    return StubServer.json(obj("seasons", seasons, "info", info, "episodes", episodes));
  }

  private static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }

  // ---- EPG: each channel cycles its programme list from the epoch, so entries surround "now" ----

  List<Object> shortEpg(String streamId, int limit) {
    Map<String, Object> ch = find("live", streamId);
    List<Object> out = new ArrayList<>();
    if (ch == null) return out;
    Map<String, Object> epg = map(data.get("epg"));
    List<Object> progs = list(epg.containsKey(str(ch, "epg")) ? epg.get(str(ch, "epg")) : epg.get("default"));
    long cycle = 0;
    for (Object p : progs) cycle += num(map(p), "min", 60) * 60;
    if (cycle <= 0) return out;
    long now = now();
    long t = now - Math.floorMod(now, cycle);
    int idx = 0;
    while (t + num(map(progs.get(idx)), "min", 60) * 60 <= now) { t += num(map(progs.get(idx)), "min", 60) * 60; idx = (idx + 1) % progs.size(); }
    Base64.Encoder b64 = Base64.getEncoder();
    for (int k = 0; k < limit; k++) {
      Map<String, Object> p = map(progs.get(idx));
      long stop = t + num(p, "min", 60) * 60;
      out.add(obj("id", streamId + "" + t, "epg_id", "1", "title", b64.encodeToString(str(p, "title").getBytes(StandardCharsets.UTF_8)),
          "lang", "pt", "start", fmt(t), "end", fmt(stop),
          "description", b64.encodeToString(str(p, "desc").getBytes(StandardCharsets.UTF_8)),
          "channel_id", str(ch, "epg"), "start_timestamp", String.valueOf(t), "stop_timestamp", String.valueOf(stop)));
      t = stop;
      idx = (idx + 1) % progs.size();
    }
    return out;
  }

  static String fmt(long epochSec) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(epochSec * 1000));
  }

  static long parseLong(String s, long def) {
    try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
  }

  // ---- get.php ----

  StubServer.Res m3u(StubServer.Req r) {
    String user = r.p("username"), pass = r.p("password");
    Map<String, Object> a = account(user, pass);
    if (a == null || !status(a).equals("Active")) return StubServer.text(401, "text/plain", "");
    boolean plus = !r.p("type").equals("m3u");
    String liveExt = r.p("output").equals("m3u8") || r.p("output").equals("hls") ? "m3u8" : "ts";
    String base = srv.baseUrl() + "/";
    StringBuilder b = new StringBuilder("#EXTM3U\n");
    for (Object o : list(data.get("live"))) {
      Map<String, Object> c = map(o);
      entry(b, plus, str(c, "epg"), str(c, "name"), img("ch" + str(c, "id")), catName("live_categories", str(c, "cat")),
          base + "live/" + user + "/" + pass + "/" + str(c, "id") + "." + liveExt);
    }
    for (Object o : list(data.get("movies"))) {
      Map<String, Object> m = map(o);
      entry(b, plus, "", str(m, "name"), Json.bool(m, "icon", true) ? img("poster" + str(m, "id")) : "", catName("vod_categories", str(m, "cat")),
          base + "movie/" + user + "/" + pass + "/" + str(m, "id") + "." + (str(m, "ext").isEmpty() ? "mp4" : str(m, "ext")));
    }
    for (Object o : list(data.get("series"))) {
      Map<String, Object> s = map(o);
      int sn = 0;
      for (Object season : list(s.get("seasons"))) {
        sn++;
        for (int en = 1; en <= list(season).size(); en++)
          entry(b, plus, "", str(s, "name") + " S" + two(sn) + " E" + two(en), img("cover" + str(s, "id")),
              catName("series_categories", str(s, "cat")),
              base + "series/" + user + "/" + pass + "/" + episodeId(num(s, "id", 0), sn, en) + ".mp4");
      }
    }
    return StubServer.text(200, "audio/x-mpegurl; charset=utf-8", b.toString());
  }

  private static void entry(StringBuilder b, boolean plus, String tvgId, String name, String logo, String group, String url) {
    if (plus) b.append("#EXTINF:-1 tvg-id=\"").append(tvgId).append("\" tvg-name=\"").append(name).append("\" tvg-logo=\"")
        .append(logo).append("\" group-title=\"").append(group).append("\",").append(name).append('\n');
    else b.append("#EXTINF:-1,").append(name).append('\n');
    b.append(url).append('\n');
  }

  // ---- streams: /live|movie|series/<user>/<pass>/<id>.<ext> and /hls/<user>/<pass>/<kind>/<id>/<seq>.ts ----
  // Media is computed by Media.java. Live .ts is an endless paced stream from "now"; live .m3u8 a
  // sliding window of 4 s segments; VOD .m3u8 lists 10 s segments over the title's full length;
  // any other VOD extension (.mp4, .mkv, .ts) gets a 60-second MPEG-TS clip (Range supported).

  StubServer.Res stream(StubServer.Req r) {
    String[] p = r.path.substring(1).split("/");
    if (p.length < 4) return StubServer.text(404, "text/plain", "not found");
    Map<String, Object> a = account(p[1], p[2]);
    if (a == null || !status(a).equals("Active")) return StubServer.text(403, "text/plain", "forbidden");
    if (p[0].equals("hls")) {
      if (p.length != 6 || title(p[3], p[4]) == null) return StubServer.text(404, "text/plain", "not found");
      int seg = (p[3].equals("live") ? 4 : 10) * Media.FPS;
      long seq = parseLong(p[5].replace(".ts", ""), -1);
      if (seq < 0) return StubServer.text(404, "text/plain", "not found");
      return StubServer.bytes("video/mp2t", Media.ts(parseLong(p[4], 0), seq * seg, seg));
    }
    String file = p[3];
    int dot = file.lastIndexOf('.');
    String id = dot < 0 ? file : file.substring(0, dot), ext = dot < 0 ? "ts" : file.substring(dot + 1).toLowerCase();
    if (title(p[0], id) == null) return StubServer.text(404, "text/plain", "not found");
    boolean live = p[0].equals("live");
    long seed = parseLong(id, 0);
    String segBase = srv.baseUrl() + "/hls/" + p[1] + "/" + p[2] + "/" + p[0] + "/" + id + "/";
    if (ext.equals("m3u8")) {
      long first = live ? now() / 4 - 3 : 0, count = live ? 3 : (vodSeconds(p[0], id) + 9) / 10;
      StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (live ? 4 : 10) + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
      if (!live) b.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
      for (long k = first; k < first + count; k++) b.append(live ? "#EXTINF:4.0,\n" : "#EXTINF:10.0,\n").append(segBase).append(k).append(".ts\n");
      if (!live) b.append("#EXT-X-ENDLIST\n");
      return StubServer.text(200, "application/vnd.apple.mpegurl", b.toString());
    }
    // A live .m3u is a playlist whose one entry is the channel's stream, relative to the playlist.
    if (live && ext.equals("m3u"))
      return StubServer.text(200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + title(p[0], id) + "\n" + id + ".ts\n");
    if (!live) return StubServer.bytes("video/mp2t", Media.ts(seed, 0, 60 * Media.FPS));
    return StubServer.stream("video/mp2t", os -> { // 2 s ahead, then paced to the clock, for up to 30 min
      Media m = new Media(seed);
      long startMs = System.currentTimeMillis(), n0 = (startMs / 1000 - 2) * Media.FPS;
      for (long n = n0; n < n0 + 1800L * Media.FPS; n++) {
        m.frame(n);
        if ((n + 1) % Media.FPS == 0) {
          os.write(m.take());
          os.flush();
          long due = (n + 1 - n0) * 1000 / Media.FPS - 2000 - (System.currentTimeMillis() - startMs);
          if (due > 0) Thread.sleep(due);
        }
      }
    });
  }

  /** Length of a movie (its "minutes") or an episode (45 min), in seconds. */
  private long vodSeconds(String kind, String id) {
    Map<String, Object> m = kind.equals("movie") ? find("movies", id) : null;
    return m != null ? num(m, "minutes", 100) * 60 : 2700;
  }

  /** Title of a live channel, movie or episode id, or null when the id is unknown. */
  private String title(String kind, String id) {
    if (kind.equals("live") || kind.equals("movie")) {
      Map<String, Object> m = find(kind.equals("live") ? "live" : "movies", id);
      return m == null ? null : str(m, "name");
    }
    if (!kind.equals("series")) return null;
    long eid = parseLong(id, -1);
    Map<String, Object> s = find("series", String.valueOf(eid / 1000));
    if (s == null) return null;
    int sn = (int) (eid % 1000 / 100), en = (int) (eid % 100);
    List<Object> seasons = list(s.get("seasons"));
    return sn >= 1 && sn <= seasons.size() && en >= 1 && en <= list(seasons.get(sn - 1)).size() ? str(s, "name") + " S" + sn + "E" + en : null;
  }
}
