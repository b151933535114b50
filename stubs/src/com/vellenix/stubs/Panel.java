// Stand-in: the app's own panel, built from stubs/data/panel.json plus in-memory records
// (devices by MAC, pairing codes, trials, profiles, heartbeats, message acks, logouts). Serves
// <any>/app.php?route=<name> (signed with app_token/app_sig like PanelApi.signRequest), the
// logo/image paths and a small /admin/* API; tests may call the public methods directly instead.
package com.vellenix.stubs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static com.vellenix.stubs.Json.bool;
import static com.vellenix.stubs.Json.list;
import static com.vellenix.stubs.Json.map;
import static com.vellenix.stubs.Json.num;
import static com.vellenix.stubs.Json.obj;
import static com.vellenix.stubs.Json.str;

public final class Panel {
  private final StubServer srv;
  private final Map<String, Object> data;
  private final SecureRandom rnd = new SecureRandom();
  /** Devices by normalised MAC (AA:BB:CC:DD:EE:FF). Keys: mac, lines[{username,password,name}], nome_cliente, ... */
  final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
  final Map<String, Map<String, Object>> pairings = new ConcurrentHashMap<>();
  final List<Map<String, Object>> heartbeats = new CopyOnWriteArrayList<>();
  final List<Map<String, Object>> logouts = new CopyOnWriteArrayList<>();
  final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
  final Map<String, Set<String>> acks = new ConcurrentHashMap<>();
  final Map<String, byte[]> profileImages = new ConcurrentHashMap<>();
  private volatile long rulesUpdatedAt = Iptv.now();

  Panel(StubServer srv, Map<String, Object> data) {
    this.srv = srv;
    this.data = data;
    for (Object o : list(data.get("devices"))) {
      Map<String, Object> d = map(o);
      d.put("mac", normMac(str(d, "mac")));
      devices.put(str(d, "mac"), d);
    }
    for (Object o : list(data.get("messages"))) messages.add(map(o));
  }

  /** Hex digits only, upper case, grouped as AA:BB:CC:DD:EE:FF when there are 12 or more. */
  public static String normMac(String raw) {
    String hex = raw == null ? "" : raw.replaceAll("[^A-Fa-f0-9]", "").toUpperCase();
    if (hex.length() < 12) return hex;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < 12; i += 2) b.append(i > 0 ? ":" : "").append(hex, i, i + 2);
    return b.toString();
  }

  private String fill(String s) { return s.replace("{base}", srv.baseUrl()); }

  private String token(int bytes) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < bytes; i++) b.append(String.format("%02x", rnd.nextInt(256)));
    return b.toString();
  }

  /** The panel's record of a MAC (made when create is set); tests read and change it as the panel would. */
  public Map<String, Object> device(String mac, boolean create) {
    String m = normMac(mac);
    if (m.isEmpty()) return null;
    return create ? devices.computeIfAbsent(m, k -> obj("mac", k, "lines", new ArrayList<>(), "registered_at", Iptv.now()))
        : devices.get(m);
  }

  @SuppressWarnings("unchecked")
  private static List<Object> lines(Map<String, Object> d) {
    Object l = d.get("lines");
    if (!(l instanceof List)) { l = new ArrayList<>(); d.put("lines", l); }
    return (List<Object>) l;
  }

  private Map<String, Object> line(Map<String, Object> d) {
    List<Object> l = lines(d);
    return l.isEmpty() ? null : map(l.get(0));
  }

  private String dnsOf(Map<String, Object> line) { return str(line, "dns").isEmpty() ? srv.baseUrl() : fill(str(line, "dns")); }

  private List<Object> dnsList() {
    List<Object> out = new ArrayList<>();
    for (Object o : list(data.get("dns_servers"))) out.add(fill(o.toString()));
    if (out.isEmpty()) out.add(srv.baseUrl());
    return out;
  }

  /** Expiry (epoch s) of the device's first line, from the IPTV account; 0 when unknown. */
  private long expiry(Map<String, Object> d) {
    Map<String, Object> l = line(d);
    Map<String, Object> a = l == null ? null : srv.iptv.accounts.get(str(l, "username"));
    return a == null ? 0 : num(a, "exp_date", 0);
  }

  private String session(Map<String, Object> d) {
    synchronized (d) { // requests run in parallel: each gets the one token
      if (str(d, "session_token").isEmpty()) d.put("session_token", token(16));
      return str(d, "session_token");
    }
  }

  // ---- public test API ----

  /** Registers a MAC (or replaces its line). A null username creates a new 30-day IPTV account. */
  public Map<String, Object> registerMac(String mac, String username, String password) {
    Map<String, Object> d = device(mac, true);
    if (username == null || username.isEmpty()) {
      username = "cli" + (10000 + rnd.nextInt(90000));
      password = String.valueOf(100000 + rnd.nextInt(900000));
      srv.iptv.addAccount(username, password, Iptv.now() + 30 * 86400L, false);
    }
    lines(d).clear();
    lines(d).add(obj("username", username, "password", password, "name", "Principal"));
    d.remove("session_token");
    d.remove("signed_in_at");
    return d;
  }

  /** Claims a pairing code for its MAC, as a reseller would; null username creates a new account. */
  public Map<String, Object> claimPairing(String code, String username, String password) {
    Map<String, Object> p = pairings.get(code.trim().toUpperCase());
    if (p == null || bool(p, "claimed", false) || num(p, "expires_at", 0) <= Iptv.now()) return null;
    Map<String, Object> d = registerMac(str(p, "mac"), username, password);
    p.put("claimed", true);
    p.put("claimed_at", Iptv.now());
    return d;
  }

  /** The newest unclaimed, unexpired pairing code issued to a MAC, or null. */
  public String codeFor(String mac) {
    String code = null;
    for (Map<String, Object> p : pairings.values())
      if (str(p, "mac").equals(normMac(mac)) && !bool(p, "claimed", false) && num(p, "expires_at", 0) > Iptv.now()) code = str(p, "code");
    return code;
  }

  /** Blocks a MAC with a reason (maintenance, inactive, mobile_blocked, ...); blank reason unblocks. */
  public void block(String mac, String reason, String message) {
    Map<String, Object> d = device(mac, true);
    d.put("blocked", reason != null && !reason.isEmpty());
    d.put("block_reason", reason == null ? "" : reason);
    d.put("block_message", message == null ? "" : message);
  }

  /** Publishes a version on check_update, as the panel's update page does. */
  public void publishUpdate(String versionName, long versionCode, boolean force) {
    Map<String, Object> u = map(data.get("update"));
    u.put("active", true);
    u.put("version_name", versionName);
    u.put("version_code", versionCode);
    u.put("force", force);
  }

  /** Queues a remote message for one MAC, or for all with "*". */
  public void addMessage(String mac, String title, String text) {
    messages.add(obj("id", String.valueOf(messages.size() + 100), "mac", mac, "title", title, "message", text, "tempo", 8L));
  }

  public List<Map<String, Object>> heartbeats() { return Collections.unmodifiableList(heartbeats); }

  /** Everything the panel has recorded, as plain maps (also served at /admin/records). */
  public Map<String, Object> records() {
    return obj("devices", new ArrayList<Object>(devices.values()), "pairings", new ArrayList<Object>(pairings.values()),
        "heartbeats", new ArrayList<Object>(heartbeats), "logouts", new ArrayList<Object>(logouts),
        "message_acks", new LinkedHashMap<String, Object>(acks), "accounts", new ArrayList<Object>(srv.iptv.accounts.values()),
        "rules_updated_at", rulesUpdatedAt);
  }

  // ---- app.php ----

  StubServer.Res route(StubServer.Req r) throws Exception {
    String route = r.query.getOrDefault("route", "");
    String clean = route.toLowerCase().replaceAll("[^a-z0-9_]+", "");
    String want = str(data, "app_token");
    if (!want.isEmpty() && !want.equals(r.query.get("app_token")))
      return StubServer.json(401, obj("status", "error", "message", "app_token inválido"));
    String secret = str(data, "signing_secret");
    if (!secret.isEmpty()) {
      String payload = clean + "|" + r.query.get("app_ts") + "|" + r.query.get("app_nonce") + "|" + r.query.get("app_protocol");
      if (!hmac(r.query.get("app_token") + ":" + secret, payload).equalsIgnoreCase(String.valueOf(r.query.get("app_sig"))))
        return StubServer.json(401, obj("status", "error", "message", "assinatura inválida"));
    }
    String mac = r.p("mac");
    switch (clean) {
      case "get_purchase_key": return licence(r);
      case "users": return users(r);
      case "device_check": return deviceCheck(mac);
      case "auth": return auth(mac);
      case "teste": return trial(r);
      case "suporte": return StubServer.json(obj("status", "success", "whatsapp", str(data, "support_whatsapp"),
          "mensagem", str(data, "support_message").replace("{mac}", normMac(mac))));
      case "get_access_rules": return StubServer.json(rules(mac, r.p("device_type")));
      case "realtime_check": {
        Map<String, Object> d = device(mac, false);
        return StubServer.json(obj("status", "ok", "blocked", d != null && bool(d, "blocked", false), "rules_updated_at", rulesUpdatedAt));
      }
      case "get_dns": {
        Map<String, Object> d = device(mac, false);
        Map<String, Object> l = d == null ? null : line(d);
        return StubServer.json(l == null ? obj("ok", false, "message", "sem DNS para este MAC") : obj("ok", true, "dns", dnsOf(l)));
      }
      case "app_theme": case "get_theme": {
        Map<String, Object> t = new LinkedHashMap<>(map(data.get("theme")));
        t.put("status", "ok");
        t.put("updated_at", rulesUpdatedAt);
        return StubServer.json(t);
      }
      case "get_mac_message": return message(mac);
      case "ack_mac_message":
        acks.computeIfAbsent(normMac(mac), k -> ConcurrentHashMap.newKeySet()).add(r.p("message_token"));
        return StubServer.json(obj("status", "ok"));
      case "get_profile": return profile(device(mac, false), "ok");
      case "update_profile": return updateProfile(r);
      case "heartbeat": {
        Map<String, Object> h = new LinkedHashMap<>(r.params);
        h.keySet().removeIf(k -> k.equals("route") || k.matches("app_(token|protocol|ts|nonce|sig)"));
        h.put("received_at", System.currentTimeMillis());
        heartbeats.add(h);
        while (heartbeats.size() > 1000) heartbeats.remove(0);
        return StubServer.json(obj("status", "ok"));
      }
      case "check_update": {
        Map<String, Object> u = map(data.get("update"));
        long sent = Iptv.parseLong(r.p("version_code"), 0);
        return StubServer.json(obj("status", "ok", "active", bool(u, "active", false), "version_name", str(u, "version_name"),
            "version_code", num(u, "version_code", 0), "update_available", sent > 0 && sent < num(u, "version_code", 0),
            "titulo", str(u, "titulo"), "mensagem", str(u, "mensagem"), "apk_url", fill(str(u, "apk_url")), "force", bool(u, "force", false)));
      }
      case "emuladores_config": {
        Map<String, Object> c = map(map(data.get("retro")).get(r.p("device_type").isEmpty() ? "mobile" : r.p("device_type")));
        long enabled = num(c, "enabled", 1);
        return StubServer.json(obj("status", "ok", "enabled", enabled, "blocked", enabled != 1, "message", str(c, "message")));
      }
      default: return StubServer.json(404, obj("status", "error", "message", "rota desconhecida: " + route));
    }
  }

  static String hmac(String key, String msg) throws Exception {
    Mac m = Mac.getInstance("HmacSHA256");
    m.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
    StringBuilder b = new StringBuilder();
    for (byte x : m.doFinal(msg.getBytes("UTF-8"))) b.append(String.format("%02x", x));
    return b.toString();
  }

  /** The licence route always refuses: no purchase key on GET, an invalid licence on POST. */
  private StubServer.Res licence(StubServer.Req r) {
    String msg = str(map(data.get("licence")), "message");
    if (r.method.equals("GET")) return StubServer.json(obj("status", "denied", "message", msg));
    return StubServer.json(403, obj("status", "invalid", "message", "Licença inválida: " + msg, "domain", r.p("host")));
  }

  private StubServer.Res users(StubServer.Req r) {
    String mac = r.p("mac");
    switch (r.p("api_action")) {
      case "mac_lookup": return StubServer.json(lookup(device(mac, true)));
      case "pairing_create": {
        Map<String, Object> d = device(mac, true);
        if (d == null) return StubServer.json(obj("status", "error", "message", "MAC inválido"));
        for (Map<String, Object> p : pairings.values())
          if (str(p, "mac").equals(str(d, "mac")) && !bool(p, "claimed", false) && num(p, "expires_at", 0) > Iptv.now()) return pairing(p);
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
          StringBuilder b = new StringBuilder();
          for (int i = 0; i < 4; i++) b.append(abc.charAt(rnd.nextInt(abc.length())));
          code = b.toString();
        } while (pairings.containsKey(code));
        Map<String, Object> p = obj("code", code, "mac", str(d, "mac"), "device_type", r.p("device_type"),
            "created_at", Iptv.now(), "expires_at", Iptv.now() + 600, "claimed", false);
        pairings.put(code, p);
        return pairing(p);
      }
      case "pairing_status": {
        Map<String, Object> p = pairings.get(r.p("code").toUpperCase());
        if (p == null || !str(p, "mac").equals(normMac(mac)))
          return StubServer.json(obj("status", "invalid", "code", r.p("code"), "claimed", false, "message", "Código não encontrado."));
        return pairing(p);
      }
      case "clear_mac_credentials": {
        Map<String, Object> d = device(mac, false);
        Map<String, Object> log = new LinkedHashMap<>(r.params);
        log.put("received_at", System.currentTimeMillis());
        String expected = r.p("expected_session_token");
        boolean match = d != null && (expected.isEmpty() || str(d, "session_token").isEmpty() || expected.equals(str(d, "session_token")));
        log.put("cleared", match);
        logouts.add(log);
        if (match) { lines(d).clear(); d.remove("session_token"); d.remove("signed_in_at"); }
        return StubServer.json(obj("status", match ? "ok" : "ignored", "cleared", match));
      }
      default: return StubServer.json(obj("status", "error", "message", "api_action desconhecida"));
    }
  }

  private StubServer.Res pairing(Map<String, Object> p) {
    long left = num(p, "expires_at", 0) - Iptv.now();
    boolean claimed = bool(p, "claimed", false);
    String status = claimed ? "claimed" : left <= 0 ? "expired" : "ok";
    return StubServer.json(obj("status", status, "code", str(p, "code"), "expires_in", Math.max(0, left), "claimed", claimed,
        "message", claimed ? "Código vinculado." : left <= 0 ? "Código expirado. Gere um novo código." : "Informe este código ao seu revendedor."));
  }

  private Map<String, Object> lookup(Map<String, Object> d) {
    if (d == null) return obj("status", "invalid", "message", "MAC inválido");
    Map<String, Object> trial = map(data.get("trial"));
    Map<String, Object> out = obj("mac", str(d, "mac"), "trial_available", bool(trial, "enabled", true) && !bool(d, "trial_used", false),
        "auto_trial", bool(trial, "auto_trial", false), "session_token", session(d));
    Map<String, Object> l = line(d);
    if (l == null) {
      // A device that signed in with its own username and password (auth.php) waits for no reseller.
      boolean own = d.containsKey("signed_in_at");
      out.put("status", "waiting");
      out.put("mac_registered", true); out.put("mac_pending", !own); out.put("mac_has_credentials", false);
      out.put("message", own ? "Acesso por usuário e senha." : "MAC cadastrado. Aguardando o revendedor liberar o acesso.");
      return out;
    }
    String dns = dnsOf(l), user = str(l, "username"), pass = str(l, "password");
    long exp = expiry(d);
    out.put("status", "ok");
    out.put("mac_registered", true); out.put("mac_pending", false); out.put("mac_has_credentials", true);
    out.put("dns", dns); out.put("dns_list", dnsList());
    out.put("username", user); out.put("password", pass);
    out.put("vencimento", String.valueOf(exp));
    out.put("nome_cliente", str(d, "nome_cliente")); out.put("whatsapp", str(d, "whatsapp"));
    out.put("revendedor_id", num(d, "revendedor_id", 0));
    if (num(d, "revendedor_id", 0) > 0) out.put("logo_url", srv.baseUrl() + "/api/img/revenda_" + num(d, "revendedor_id", 0) + ".png");
    out.put("profile_image_url", str(d, "profile_image_url")); out.put("profile_updated_at", num(d, "profile_updated_at", 0));
    out.put("credentials_signature", StubServer.sha256(dns + "|" + user + "|" + pass).substring(0, 32));
    List<Object> servers = new ArrayList<>();
    int n = 0;
    for (Object o : lines(d)) {
      Map<String, Object> s = map(o);
      servers.add(obj("key", "s" + (++n), "name", str(s, "name").isEmpty() ? "Servidor " + n : str(s, "name"), "dns", dnsOf(s),
          "username", str(s, "username"), "password", str(s, "password"), "primary", n == 1, "updated_at", num(d, "registered_at", 0)));
    }
    out.put("servers", servers);
    String reason = bool(d, "blocked", false) ? str(d, "block_reason") : exp > 0 && exp <= Iptv.now() ? "expired" : "";
    out.put("blocked", !reason.isEmpty());
    if (!reason.isEmpty()) {
      // The account stays "ok": the block travels in blocked/block_* (MacSyncTask reads them under "ok").
      out.put("block_reason", reason);
      out.put("block_title", reason.equals("maintenance") ? "Em manutenção" : "Acesso bloqueado");
      out.put("block_message", !str(d, "block_message").isEmpty() ? str(d, "block_message")
          : reason.equals("expired") ? "Sua assinatura venceu. Fale com seu revendedor." : "Acesso bloqueado pelo painel.");
      out.put("block_show_qrcode", true);
      out.put("block_qrcode_payload", "https://wa.me/" + str(data, "support_whatsapp"));
    }
    return out;
  }

  private StubServer.Res deviceCheck(String mac) {
    Map<String, Object> d = device(mac, false);
    if (d == null) return StubServer.json(obj("status", "not_registered", "message", "Dispositivo não cadastrado.", "reason", "not_registered"));
    Map<String, Object> l = line(d);
    if (l == null) return StubServer.json(obj("status", "waiting", "session_token", session(d), "message", "Credenciais removidas no painel.", "reason", "credentials_removed"));
    return StubServer.json(obj("status", "ok", "session_token", session(d), "force_login", false, "logout", false,
        "dns", dnsOf(l), "username", str(l, "username"), "password", str(l, "password"), "message", "", "reason", ""));
  }

  private StubServer.Res auth(String mac) {
    Map<String, Object> d = device(mac, false);
    Map<String, Object> out = obj("dns_list", dnsList());
    if (d == null || line(d) == null) {
      // The app goes on with the typed username and password: the panel records that sign-in.
      Map<String, Object> own = device(mac, true);
      if (own != null) own.put("signed_in_at", Iptv.now());
      out.put("status", "not_registered");
      out.put("message", "Dispositivo sem acesso liberado; use usuário e senha.");
      return StubServer.json(out);
    }
    out.put("status", "ok");
    out.put("vencimento", expiry(d));
    out.put("nome_cliente", str(d, "nome_cliente"));
    out.put("whatsapp", str(d, "whatsapp"));
    out.put("revendedor_id", num(d, "revendedor_id", 0));
    out.put("session_token", session(d));
    return StubServer.json(out);
  }

  private StubServer.Res trial(StubServer.Req r) {
    Map<String, Object> t = map(data.get("trial"));
    if (!bool(t, "enabled", true)) return StubServer.json(obj("status", "disabled", "message", "Teste indisponível no momento"));
    Map<String, Object> d = device(r.p("mac"), true);
    if (d == null) return StubServer.json(obj("status", "error", "message", "MAC inválido"));
    if (bool(d, "trial_used", false)) return StubServer.json(obj("status", "blocked", "message", "Este aparelho já gerou teste grátis."));
    String user = "teste" + (10000 + rnd.nextInt(90000)), pass = String.valueOf(100000 + rnd.nextInt(900000));
    long exp = Iptv.now() + num(t, "hours", 4) * 3600;
    srv.iptv.addAccount(user, pass, exp, true);
    lines(d).clear();
    lines(d).add(obj("username", user, "password", pass, "name", "Teste"));
    d.put("trial_used", true);
    if (!r.p("nome").isEmpty()) d.put("nome_cliente", r.p("nome"));
    if (!r.p("whatsapp").isEmpty()) d.put("whatsapp", r.p("whatsapp").replaceAll("\\D", ""));
    return StubServer.json(obj("status", "success", "message", "Teste gerado com sucesso.",
        "dados", obj("credenciais", obj("username", user, "password", pass), "vencimento", exp)));
  }

  private Map<String, Object> rules(String mac, String deviceType) {
    Map<String, Object> all = map(data.get("rules"));
    Map<String, Object> out = new LinkedHashMap<>(map(all.get("default")));
    out.putAll(map(all.get(normMac(mac))));
    out.put("status", "ok");
    out.put("device_type", deviceType);
    out.put("rules_updated_at", rulesUpdatedAt);
    return out;
  }

  /** Replaces the rule overrides of one MAC ("default" for everyone) and bumps rules_updated_at. */
  public void setRules(String macOrDefault, Map<String, Object> rules) {
    Map<String, Object> all = map(data.get("rules"));
    if (!data.containsKey("rules")) data.put("rules", all);
    all.put(macOrDefault.equals("default") ? "default" : normMac(macOrDefault), rules);
    rulesUpdatedAt = Math.max(Iptv.now(), rulesUpdatedAt + 1);
  }

  private StubServer.Res message(String mac) {
    String m = normMac(mac);
    Set<String> seen = acks.getOrDefault(m, Collections.emptySet());
    for (Map<String, Object> msg : messages) {
      String target = str(msg, "mac").isEmpty() ? "*" : str(msg, "mac");
      if (!target.equals("*") && !normMac(target).equals(m)) continue;
      String tok = str(msg, "id") + "-" + StubServer.sha256(str(msg, "title") + str(msg, "message")).substring(0, 10);
      if (seen.contains(tok)) continue;
      return StubServer.json(obj("status", "ok", "show_message", true, "message_id", str(msg, "id"), "message_token", tok,
          "title", str(msg, "title"), "message", str(msg, "message"), "image_url", fill(str(msg, "image_url")),
          "auto_close_seconds", num(msg, "tempo", 8)));
    }
    return StubServer.json(obj("status", "ok", "show_message", false));
  }

  private StubServer.Res profile(Map<String, Object> d, String status) {
    if (d == null) return StubServer.json(obj("status", "error", "msg", "MAC não cadastrado"));
    return StubServer.json(obj("status", status, "msg", "Perfil sincronizado", "data", obj("nome_cliente", str(d, "nome_cliente"),
        "whatsapp", str(d, "whatsapp"), "profile_image_url", str(d, "profile_image_url"), "profile_updated_at", num(d, "profile_updated_at", 0))));
  }

  private StubServer.Res updateProfile(StubServer.Req r) {
    Map<String, Object> d = device(r.p("mac"), true);
    if (d == null) return StubServer.json(400, obj("status", "error", "msg", "MAC inválido"));
    if (r.params.containsKey("nome_cliente")) d.put("nome_cliente", r.p("nome_cliente"));
    if (r.params.containsKey("whatsapp")) d.put("whatsapp", r.p("whatsapp").replaceAll("\\D", ""));
    long now = Iptv.now();
    String key = str(d, "mac").replace(":", "").toLowerCase();
    if (r.p("delete_profile_image").equals("1")) { profileImages.remove(key); d.put("profile_image_url", ""); }
    byte[] img = r.files.get("profile_image");
    if (img != null && img.length > 0) {
      profileImages.put(key, img);
      d.put("profile_image_url", srv.baseUrl() + "/api/img/profile_" + key + ".jpg?v=" + now);
    }
    d.put("profile_updated_at", now);
    d.put("last_request_id", r.p("request_id"));
    return profile(d, "ok");
  }

  // ---- images: /logo.php?app_image=1, /api/img/<file> ----

  StubServer.Res image(StubServer.Req r) {
    if (r.path.endsWith("/logo.php")) return StubServer.bytes("image/png", StubServer.png(str(map(data.get("theme")), "accent_color")));
    String file = r.path.substring("/api/img/".length());
    if (file.startsWith("profile_")) {
      byte[] b = profileImages.get(file.replaceAll("^profile_|\\..*$", ""));
      return b == null ? StubServer.text(404, "text/plain", "no image") : StubServer.bytes("image/jpeg", b);
    }
    return StubServer.bytes("image/png", StubServer.png(file));
  }

  // ---- /admin/*: records, heartbeats, register?mac[&username&password], claim?code[&username&password], block?mac&reason ----

  StubServer.Res admin(StubServer.Req r) {
    switch (r.path) {
      case "/admin/records": return StubServer.json(records());
      case "/admin/heartbeats": return StubServer.json(new ArrayList<Object>(heartbeats));
      case "/admin/register": return StubServer.json(registerMac(r.p("mac"), r.p("username"), r.p("password")));
      case "/admin/claim": {
        Map<String, Object> d = claimPairing(r.p("code"), r.p("username"), r.p("password"));
        return d == null ? StubServer.json(404, obj("status", "error", "message", "código inválido, expirado ou já usado")) : StubServer.json(d);
      }
      case "/admin/block": block(r.p("mac"), r.p("reason"), r.p("message")); return StubServer.json(device(r.p("mac"), false));
      default: return StubServer.json(404, obj("status", "error", "message", "admin: " + r.path));
    }
  }
}
