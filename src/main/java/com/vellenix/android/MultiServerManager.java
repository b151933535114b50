/*
 * Keeps a list of IPTV server accounts and switches the app between them. Server lists arrive as
 * loosely shaped JSON through parseServerList. filterServers filters, deduplicates and persists
 * them in the "multi_server" preferences, and getServers and getSelectedServer read them back. The
 * account stored in UserDatabase serves as the current server: it is the fallback when nothing is
 * stored and the reference for deciding whether a switch changes anything. applyServer performs a
 * switch by rewriting the "iptv" preferences and the user record, clearing caches when the server
 * differs, and restarting the cache service with a new generation number and namespace.
 */
package com.vellenix.android;

import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function1;
import static kotlin.text.StringsKt.isBlank;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MultiServerManager {
    /**
     * Immutable account entry. key identifies it within the stored list, while isSameServerAs and
     * getNamespaceKey identify it by its credentials.
     */
    public static final class ServerProfile {
        private final String key;
        private final String name;
        private final String dns;
        private final String username;
        private final String password;
        private final boolean primary;
        private final long updatedAt;
        public ServerProfile(String key, String name, String dns, String username, String password, boolean primary, long updatedAt) {
            this.key = key;
            this.name = name;
            this.dns = dns;
            this.username = username;
            this.password = password;
            this.primary = primary;
            this.updatedAt = updatedAt;
        }

        // Bits of mask pick which values are kept from server instead of taken from the arguments.
        public static ServerProfile copyOf(ServerProfile server, String key, String name, String dns, String username, String password, boolean primary, long updatedAt, int mask, Object marker) {
            return server.copy((mask & 1) != 0 ? server.key : key, (mask & 2) != 0 ? server.name : name, (mask & 4) != 0 ? server.dns : dns,
                    (mask & 8) != 0 ? server.username : username, (mask & 0x10) != 0 ? server.password : password,
                    (mask & 0x20) != 0 ? server.primary : primary, (mask & 0x40) != 0 ? server.updatedAt : updatedAt);
        }

        public final ServerProfile copy(String key, String name, String dns, String username, String password, boolean primary, long updatedAt) {
            return new ServerProfile(key, name, dns, username, password, primary, updatedAt);
        }

        public String getKey()     { return key; }
        public String getName()    { return name; }
        public String getDns()     { return dns; }
        public String getUsername(){ return username; }
        public String getPassword(){ return password; }
        public boolean isPrimary() { return primary; }
        public long getUpdatedAt() { return updatedAt; }

        /**
         * Takes the first 20 hex characters of the SHA-256 of dns, username and password joined by
         * "|". Profiles with identical credentials therefore share a namespace, and any difference
         * in credentials gives another one. The dns is hashed as stored, without stripping
         * slashes.
         */
        public String getNamespaceKey() {
            return StringsKt.take(INSTANCE.sha256(dns + "|" + username + "|" + password), 20);
        }

        public boolean isValid() { return !isBlank(dns) && !isBlank(username) && !isBlank(password); }

        public boolean isSameServerAs(ServerProfile other) {
            if (other == null) return false;
            return Intrinsics.areEqual(StringsKt.trimEnd(dns, '/'), StringsKt.trimEnd(other.dns, '/')) && Intrinsics.areEqual(username, other.username) && Intrinsics.areEqual(password, other.password);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ServerProfile)) return false;
            ServerProfile other = (ServerProfile) o;
            if (!Intrinsics.areEqual(key, other.key)) return false;
            if (!Intrinsics.areEqual(name, other.name)) return false;
            if (!Intrinsics.areEqual(dns, other.dns)) return false;
            if (!Intrinsics.areEqual(username, other.username)) return false;
            if (!Intrinsics.areEqual(password, other.password)) return false;
            if (primary != other.primary) return false;
            return updatedAt == other.updatedAt;
        }

        @Override
        public int hashCode() {
            return (((((key.hashCode() * 31 + name.hashCode()) * 31 + dns.hashCode()) * 31 + username.hashCode()) * 31 + password.hashCode())
                    * 31 + Boolean.hashCode(primary)) * 31 + Long.hashCode(updatedAt);
        }

        @Override
        public String toString() {
            return "ServerProfile(key=" + key + ", name=" + name + ", dns=" + dns + ", username=" + username + ", password=" + password
                    + ", primary=" + primary + ", updatedAt=" + updatedAt + ")";
        }
    }
    /**
     * Outcome of applyServer: whether the server differed from the stored account, whether its
     * normalized dns differed (also true when no account was stored), and the profile applied.
     */
    public static final class ApplyResult {
        private final boolean changed;
        private final boolean dnsChanged;
        private final ServerProfile server;
        public ApplyResult(boolean changed, boolean dnsChanged, ServerProfile server) {
            this.changed = changed;
            this.dnsChanged = dnsChanged;
            this.server = server;
        }
        public boolean getDnsChanged() { return dnsChanged; }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ApplyResult)) return false;
            ApplyResult other = (ApplyResult) o;
            if (changed != other.changed) return false;
            if (dnsChanged != other.dnsChanged) return false;
            return Intrinsics.areEqual(server, other.server);
        }

        @Override
        public int hashCode() {
            return (Boolean.hashCode(changed) * 31 + Boolean.hashCode(dnsChanged)) * 31 + server.hashCode();
        }

        @Override
        public String toString() {
            return "ApplyResult(changed=" + changed + ", dnsChanged=" + dnsChanged + ", server=" + server + ")";
        }
    }
    public static final MultiServerManager INSTANCE = new MultiServerManager();
    private MultiServerManager() {}
    public final List<ServerProfile> getServers(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("multi_server", 0);
        String raw = prefs.getString("servers_json", "[]");
        if (raw == null) raw = "";
        List<ServerProfile> out = new ArrayList<ServerProfile>();
        try {
            // A blank stored value is read as an empty array. A parse failure is swallowed by the
            // catch below, leaving in out any entries read before the failure.
            JSONArray array = new JSONArray(isBlank(raw) ? "[]" : raw);
            int count = array.length();
            for (int i = 0; i < count; i++) {
                JSONObject o = array.optJSONObject(i);
                if (o == null) continue;
                String key = o.optString("key");
                String name = o.optString("name");
                // Unnamed entries get a name from their position, so the third entry becomes
                // "Servidor 3".
                if (isBlank(name)) name = "Servidor " + (i + 1);
                // Without a stored flag, only the first entry counts as primary. The dns is
                // normalized on read, and entries missing dns, username or password are dropped on
                // the next line.
                ServerProfile server = new ServerProfile(key, name, normalizeDns(o.optString("dns")), o.optString("username"), o.optString("password"), o.optBoolean("primary", i == 0), o.optLong("updated_at", 0L));
                if (server.isValid()) out.add(server);
            }
        } catch (Exception ignored) {}
        if (!out.isEmpty()) return out;
        ServerProfile legacy = loadLegacyServer(context);
        // With no valid stored entries, the UserDatabase account becomes a one-item list. Mask 93
        // is 0x40|0x10|0x08|0x04|0x01, so key, dns, username, password and updatedAt are kept from
        // that account, while the name becomes "Servidor principal" and primary becomes true.
        if (legacy != null) return CollectionsKt.listOf(ServerProfile.copyOf(legacy, null, "Servidor principal", null, null, null, true, 0L, 93, null));
        return CollectionsKt.emptyList();
    }
    /**
     * Picks a stored entry in a fixed order of preference: the one whose key equals
     * "selected_key", then the one with the same credentials as the UserDatabase account, then the
     * first marked primary, then the first entry. It returns null only when getServers gives an
     * empty list.
     */
    public final ServerProfile getSelectedServer(Context context) {
        List<ServerProfile> servers = getServers(context);
        if (servers.isEmpty()) return null;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("multi_server", 0);
        String selectedKey = prefs.getString("selected_key", "");
        if (selectedKey == null) selectedKey = "";
        Iterator<ServerProfile> it = servers.iterator();
        ServerProfile selected = null;
        while (it.hasNext()) { ServerProfile candidate = it.next(); if (Intrinsics.areEqual(candidate.getKey(), selectedKey)) { selected = candidate; break; } }
        if (selected == null) {
            ServerProfile legacy = loadLegacyServer(context);
            Iterator<ServerProfile> iterator = servers.iterator();
            while (iterator.hasNext()) { ServerProfile candidate = iterator.next(); if (candidate.isSameServerAs(legacy)) { selected = candidate; break; } }
        }
        if (selected == null) { Object primary = null; Iterator<ServerProfile> primaryIterator = servers.iterator(); while (primaryIterator.hasNext()) { Object candidate = primaryIterator.next(); if (((ServerProfile) candidate).isPrimary()) { primary = candidate; break; } } selected = primary != null ? (ServerProfile) primary : (ServerProfile) CollectionsKt.first(servers); }
        return selected;
    }
    public final ApplyResult applyServer(Context context, ServerProfile selected, boolean forceRebuild) {
        Context app = context.getApplicationContext();
        // Reads the current UserDatabase account before it is overwritten below, so changed and
        // dnsChanged compare against the server in use before this call.
        ServerProfile previous = loadLegacyServer(app);
        boolean changed = !selected.isSameServerAs(previous);
        boolean dnsChanged = previous == null || !Intrinsics.areEqual(normalizeDns(previous.getDns()), normalizeDns(selected.getDns()));
        SharedPreferences multi = app.getSharedPreferences("multi_server", 0);
        // The selection is saved even when nothing else changes, so getSelectedServer returns this
        // profile next time.
        multi.edit().putString("selected_key", selected.getKey()).apply();
        // For the same server without forceRebuild, nothing else is touched and both flags are
        // reported false.
        if (!changed && !forceRebuild) return new ApplyResult(false, false, selected);
        // The cache and index services are stopped before the preferences and caches they read are
        // rewritten. Failures to stop them are ignored.
        try { app.stopService(new Intent(app, M3UCacheService.class)); } catch (Exception ignored) {}
        try { app.stopService(new Intent(app, M3UIndexForegroundService.class)); } catch (Exception ignored) {}
        SharedPreferences iptv = app.getSharedPreferences("iptv", 0);
        // Each rebuild gets a generation one above the stored one (0 when absent, so the first
        // switch gives 1). It is passed to the cache service below together with the namespace.
        long generation = iptv.getLong("server_generation", 0L) + 1L;
        String namespace = "srv_" + selected.getNamespaceKey();
        // Caches are cleared only when the credentials differ. A forced rebuild of the same server
        // keeps them but still resets the readiness flags below.
        if (changed) clearCaches(app);
        Map<String, String> legacy = null;
        // Existing user fields are read so that mac, expiry, client name and whatsapp carry over
        // into the rewritten record.
        try { legacy = new UserDatabase(app).loadUser(); } catch (Exception ignored) { legacy = null; }
        String mac = legacy != null ? legacy.get("mac") : null;
        if (mac == null) mac = "";
        String expiry = legacy != null ? legacy.get("vencimento") : null; if (expiry == null) expiry = "";
        String clientName = legacy != null ? legacy.get("nome_cliente") : null; if (clientName == null) clientName = "";
        String whatsapp = legacy != null ? legacy.get("whatsapp") : null; if (whatsapp == null) whatsapp = "";
        // With a blank mac the user record is not rewritten, so UserDatabase keeps the previous
        // credentials.
        if (!isBlank(mac)) new UserDatabase(app).saveUser(mac, selected.getDns(), selected.getUsername(), selected.getPassword(), expiry, clientName, whatsapp);
        // dns_list holds only the selected dns, as a one-element JSON array.
        String dnsListRaw = new JSONArray().put(selected.getDns()).toString();
        SharedPreferences.Editor iptvEditor = iptv.edit().putString("host", selected.getDns()).putString("user", selected.getUsername()).putString("pass", selected.getPassword()).putString("dns_list", dnsListRaw);
        iptvEditor = iptvEditor.putString("active_server_key", selected.getKey()).putString("active_server_name", selected.getName()).putString("active_server_namespace", namespace).putLong("server_generation", generation);
        // The device hash is the MD5 hex of mac, dns, username and password joined by "|", so it
        // changes whenever any of them changes.
        String deviceHash = md5((mac + "|" + selected.getDns() + "|" + selected.getUsername() + "|" + selected.getPassword()) + "");
        iptvEditor = iptvEditor.putString("device_hash", deviceHash);
        // Marks the catalog as not ready and requests a home reload. The phase "server_switch" and
        // the removed error describe the rebuild about to start.
        iptvEditor = iptvEditor.putBoolean("cache_pronto", false).putBoolean("arquivos_prontos", false).putBoolean("download_running", false).putBoolean("force_reload_home", true).putInt("download_percent", 0).putString("download_phase", "server_switch").remove("download_error");
        // apply updates the in-memory preferences at once, so the service started next already
        // reads the new host and flags.
        iptvEditor.apply();
        final long targetGeneration = generation;
        final String targetNamespace = namespace;
        // Given the early return above, one of the two always holds here, so the cache service is
        // always restarted.
        if (changed || forceRebuild) {
            // The lambda adds the generation and namespace to the start intent as extras.
            M3UCacheService.Companion.start(app, true, (Function1) o -> {
                Intent intent = (Intent) o;
                intent.putExtra("server_generation", targetGeneration);
                intent.putExtra("server_namespace", targetNamespace);
                return kotlin.Unit.INSTANCE;
            });
        }
        return new ApplyResult(changed, dnsChanged, selected);
    }
    /**
     * Removes the stored list and the selected key; getServers then falls back to the UserDatabase
     * account.
     */
    public final void clearServers(Context context) {
        context.getApplicationContext().getSharedPreferences("multi_server", 0).edit().clear().apply();
    }
    /**
     * Persists the given list through filterServers, then activates the selection read back from
     * storage. A different server goes through a forced applyServer. The same server only gets its
     * host, credentials and active-server entries rewritten, with no new generation, cache reset
     * or service restart.
     */
    public final ServerProfile chooseAndActivate(Context context, List<ServerProfile> availableServers) {
        List<ServerProfile> filtered = filterServers(context, availableServers);
        // filterServers falls back to the stored list, so this is empty only when neither the
        // given list nor the stored list has a valid server.
        if (filtered.isEmpty()) return null;
        ServerProfile selected = getSelectedServer(context);
        if (selected == null) return null;
        ServerProfile current = loadLegacyServer(context);
        if (!selected.isSameServerAs(current)) {
            applyServer(context, selected, true);
        } else {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("iptv", 0);
            String namespace = "srv_" + selected.getNamespaceKey();
            prefs.edit().putString("host", selected.getDns()).putString("user", selected.getUsername()).putString("pass", selected.getPassword()).putString("active_server_key", selected.getKey()).putString("active_server_name", selected.getName()).putString("active_server_namespace", namespace).apply();
        }
        return selected;
    }
    /**
     * Reads server lists from responses of varying shape and returns at most 12 profiles in
     * first-seen order. A key that repeats replaces the earlier profile, and LinkedHashMap keeps
     * it in the original position.
     */
    public final List<ServerProfile> parseServerList(JSONObject root) throws JSONException {
        if (root == null) return CollectionsKt.emptyList();
        LinkedHashMap<String, ServerProfile> result = new LinkedHashMap<String, ServerProfile>();
        // Counts the profiles applied so far, giving default names "Servidor 1", "Servidor 2" and
        // so on across all lists read.
        Ref.IntRef counter = new Ref.IntRef();
        ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
        // Collects the root first, then each nested wrapper right after its parent.
        collectObjects(new HashSet<Integer>(), objects, root, 0);
        String[] listKeys = {"servers", "server_list", "servers_list", "multi_servers", "multiservers", "servidores", "lista_servidores", "xtream_servers", "accounts", "servers_json"};
        for (JSONObject object : objects) {
            // primaryFallback is true only while nothing has been parsed, so only the very first
            // list may mark its first entry primary when entries carry no flag.
            for (String key : listKeys) if (object.has(key)) parseServersFrom(result, counter, object.opt(key), result.isEmpty());
        }
        // Without a server list, fall back to the single account fields of the response.
        if (result.isEmpty()) {
            for (JSONObject object : objects) {
                JSONObject synthetic = new JSONObject();
                // Tries "dns_selected" first; these dns keys differ from the ones apply reads.
                synthetic.put("dns", optStringValue(object, "dns_selected", "dns", "host", "url"));
                synthetic.put("username", optStringValue(object, "username", "user", "usuario", "login"));
                synthetic.put("password", optStringValue(object, "password", "pass", "senha"));
                String name = optStringValue(object, "server_name", "name", "nome");
                synthetic.put("name", isBlank(name) ? "Servidor principal" : name);
                // Set explicitly so that apply finds a present flag, which makes the single
                // account always primary.
                synthetic.put("primary", true);
                apply(result, counter, synthetic, true);
                // Stops at the first object whose fields make a valid server. Objects lacking dns,
                // username or password add nothing, and the search continues.
                if (!result.isEmpty()) break;
            }
        }
        List<ServerProfile> list = CollectionsKt.toList((Iterable) result.values());
        return CollectionsKt.take(list, 12);
    }
    /**
     * Keeps valid profiles, drops later ones with the same namespace key, caps the list at 12, and
     * stores the result as the new list together with the selected key. When no given profile
     * survives, it returns the stored list and writes nothing.
     */
    public final List<ServerProfile> filterServers(Context context, List<ServerProfile> servers) {
        List<ServerProfile> filtered = new ArrayList<ServerProfile>();
        Iterator<ServerProfile> it = servers.iterator();
        while (it.hasNext()) { ServerProfile server = it.next(); if (server.isValid()) filtered.add(server); }

        HashSet<String> seen = new HashSet<String>();
        List<ServerProfile> unique = new ArrayList<ServerProfile>();
        Iterator<ServerProfile> iterator2 = filtered.iterator();
        // HashSet.add returns false for a namespace key already seen, so the first profile with
        // given credentials wins.
        while (iterator2.hasNext()) { ServerProfile server = iterator2.next(); if (seen.add(server.getNamespaceKey())) unique.add(server); }
        filtered = CollectionsKt.take(unique, 12);
        if (filtered.isEmpty()) return getServers(context);

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("multi_server", 0);
        String selectedKey = prefs.getString("selected_key", "");
        if (selectedKey == null) selectedKey = "";
        // Selection follows the same order as getSelectedServer but runs over the filtered list,
        // so a previously selected key survives only if its profile is still present.
        ServerProfile legacy = loadLegacyServer(context);
        Object selectedRaw = null;
        Iterator<ServerProfile> iterator = filtered.iterator();
        while (iterator.hasNext()) { ServerProfile server = iterator.next(); if (Intrinsics.areEqual(server.getKey(), selectedKey)) { selectedRaw = server; break; } }
        if (selectedRaw == null) {
            Iterator<ServerProfile> iterator3 = filtered.iterator();
            while (iterator3.hasNext()) { ServerProfile server = iterator3.next(); if (server.isSameServerAs(legacy)) { selectedRaw = server; break; } }
        }
        if (selectedRaw == null) {
            Object primary = null;
            Iterator<ServerProfile> primaryIterator = filtered.iterator();
            while (primaryIterator.hasNext()) { Object server = primaryIterator.next(); if (((ServerProfile) server).isPrimary()) { primary = server; break; } }
            selectedRaw = primary != null ? (ServerProfile) primary : (ServerProfile) CollectionsKt.first(filtered);
        }
        ServerProfile selected = (ServerProfile) selectedRaw;
        // Replaces the whole stored list; profiles not in filtered are gone afterwards.
        prefs.edit().putString("servers_json", serializeServers(filtered).toString()).putString("selected_key", selected.getKey()).apply();
        return filtered;
    }
    /**
     * Resets the catalog flags, then removes cached catalog preferences, files, database rows and
     * the continue-watching sync state. Each step catches its own failures, so a failing step does
     * not stop the rest.
     */
    private void clearCaches(Context context) {
        SharedPreferences.Editor e = context.getSharedPreferences("iptv", 0)
                .edit()
                .putBoolean("cache_pronto", false)
                .putBoolean("arquivos_prontos", false)
                .putBoolean("download_running", false)
                .putInt("download_percent", 0)
                .putString("download_phase", "server_switch");
        String[] keys = { "cache_live_json", "cache_vod_json", "cache_series_json", "cache_live_cat", "cache_vod_cat", "cache_series_cat", "last_cache_update" };
        for (String k : keys) e.remove(k);
        e.apply();
        try { CacheStorage.clearCatalog$default(CacheStorage.INSTANCE, context, null, 2, null); } catch (Exception ignored) {}
        try {
            File root = new File(context.getCacheDir(), "catalog");
            File[] children = root.listFiles();
            // Deletes everything under cacheDir/catalog but leaves that folder itself.
            if (children != null) for (File child : children) deleteRecursively(child);
        } catch (Exception ignored) {}
        try {
            SQLiteDatabase db = new CacheDatabase(context).getWritableDatabase();
            String[] tables = { "live", "movies", "series", "episodes", "epg", "favorites", "continue_watching", "episodes_watched", "hero_cache" };
            db.beginTransaction();
            try {
                // A failing delete on one table is ignored, so the other tables are still cleared
                // and the transaction is still committed.
                for (String table : tables) { try { db.delete(table, null, null); } catch (Exception ignored) {} }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        } catch (Exception ignored) {}
        try { CatalogRepository.Companion.clearAll(); } catch (Exception ignored) {}
        try { context.getSharedPreferences("continue_sync_state", 0).edit().clear().apply(); } catch (Exception ignored) {}
    }
    // Gathers the object and the nested wrapper objects (also JSON held in strings), up to depth 4.
    private void collectObjects(HashSet<Integer> seen, ArrayList<JSONObject> out, JSONObject object, int depth) {
        // Identity hashes stop the same object from being visited twice. Depth 0 is the root, so
        // objects up to four levels below it are gathered.
        if (object == null || depth > 4 || !seen.add(System.identityHashCode(object))) return;
        out.add(object);
        String[] nestedKeys = {"data", "result", "user", "usuario", "account", "payload", "response"};
        for (String key : nestedKeys) {
            Object value = object.opt(key);
            if (value instanceof JSONObject) { collectObjects(seen, out, (JSONObject) value, depth + 1); }
            else if (value instanceof String) { Object parsed = parseJsonOrNull((String) value); if (parsed instanceof JSONObject) collectObjects(seen, out, (JSONObject) parsed, depth + 1); }
        }
    }
    // Accepts arrays, objects whose values hold servers, single server objects and JSON encoded as strings.
    private void parseServersFrom(LinkedHashMap<String, ServerProfile> out, Ref.IntRef counter, Object value, boolean primaryFallback) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            int count = array.length();
            for (int i = 0; i < count; i++) {
                Object raw = array.opt(i);
                // Only the first array element inherits primaryFallback, so when the data has no
                // flags the first entry of the list is primary.
                if (raw instanceof JSONObject) apply(out, counter, (JSONObject) raw, primaryFallback && i == 0);
                else if (raw instanceof String) { Object parsed = parseJsonOrNull((String) raw); if (parsed != null) parseServersFrom(out, counter, parsed, primaryFallback && i == 0); }
            }
            return;
        }
        // For an object, each nested object, array or string value is tried first, and the object
        // itself is read as a server only when none of them added a profile. For
        // {"a":{dns,username,password},"b":{...}}, the values inside "a" are plain strings that
        // are not JSON, so "a" adds nothing nested and is applied itself; "b" is handled the same
        // way.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            boolean consumedNested = false;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                Object current = object.opt(keys.next());
                if (current instanceof JSONObject || current instanceof JSONArray || current instanceof String) {
                    int before = out.size();
                    // The fallback applies only while out is still empty.
                    parseServersFrom(out, counter, current, primaryFallback && out.isEmpty());
                    if (out.size() > before) consumedNested = true;
                }
            }
            if (!consumedNested) apply(out, counter, object, primaryFallback && out.isEmpty());
            return;
        }
        // Strings that are not JSON, as well as numbers and booleans, yield nothing.
        if (value instanceof String) { Object parsed = parseJsonOrNull((String) value); if (parsed != null) parseServersFrom(out, counter, parsed, primaryFallback); }
    }
    /**
     * Adds one profile from object, skipping it when dns, username or password is missing.
     * Username and key are trimmed; the password is kept as given.
     */
    private void apply(LinkedHashMap<String, ServerProfile> out, Ref.IntRef counter, JSONObject object, boolean primaryFallback) {
        String dns = normalizeDns(optStringValue(object, "dns", "host", "url", "server", "server_url", "base_url"));
        String username = StringsKt.trim(optStringValue(object, "username", "user", "usuario", "login")).toString();
        String password = optStringValue(object, "password", "pass", "senha");
        if (isBlank(dns) || isBlank(username) || isBlank(password)) return;
        String key = StringsKt.trim(optStringValue(object, "key", "server_key", "uuid", "id")).toString();
        // Without an explicit key, the key is the first 24 hex characters of the SHA-256 of dns
        // and username. loadLegacyServer uses the same rule, so such an entry and the stored
        // account get equal keys.
        if (isBlank(key)) key = StringsKt.take(sha256(dns + "|" + username), 24);
        ServerProfile previous = out.get(key);
        if (previous != null) {
            ServerProfile current = new ServerProfile(key, "", dns, username, password, false, 0L);
            // If an entry with other credentials already holds the key, it keeps its place, and
            // this one gets the key plus "_" and 8 hex characters of the SHA-256 of dns, username
            // and password. With the same credentials the key stays, and the put below replaces
            // the earlier profile.
            if (!previous.isSameServerAs(current)) key = key + "_" + StringsKt.take(sha256(dns + "|" + username + "|" + password), 8);
        }
        Boolean flag = optBooleanFlag(object, "primary", "is_primary", "principal", "default");
        boolean primary = flag != null ? flag.booleanValue() : primaryFallback;
        String name = StringsKt.trim(optStringValue(object, "name", "server_name", "nome", "label", "title")).toString();
        // counter counts every successful apply, including replacements, so after two profiles an
        // unnamed one becomes "Servidor 3".
        if (isBlank(name)) name = "Servidor " + (counter.element + 1);
        // Gives 0 when no key holds a usable number.
        long updatedAt = optLongValue(object, "updated_at", "updatedAt", "server_updated_at");
        out.put(key, new ServerProfile(key, name, dns, username, password, primary, updatedAt));
        counter.element++;
    }
    /**
     * Writes the same field names that getServers reads, so stored lists round-trip.
     */
    private JSONArray serializeServers(List<ServerProfile> servers) {
        try {
            JSONArray array = new JSONArray();
            for (ServerProfile server : servers) {
                JSONObject o = new JSONObject();
                o.put("key", server.getKey());
                o.put("name", server.getName());
                o.put("dns", server.getDns());
                o.put("username", server.getUsername());
                o.put("password", server.getPassword());
                o.put("primary", server.isPrimary());
                o.put("updated_at", server.getUpdatedAt());
                array.put(o);
            }
            return array;
        } catch (JSONException e) {
            // JSONException is checked; rethrowUnchecked throws it unchanged without this method
            // declaring it.
            throw rethrowUnchecked(e);
        }
    }
    /**
     * Returns the UserDatabase account as a profile, or null when it cannot be loaded or lacks
     * dns, username or password. Its key is derived like apply's default key, its name is
     * "Servidor atual" and it is never primary.
     */
    private ServerProfile loadLegacyServer(Context context) {
        Map<String, String> legacy = null;
        try { legacy = new UserDatabase(context.getApplicationContext()).loadUser(); } catch (Exception ignored) { legacy = null; }
        if (legacy == null) return null;
        String dns = normalizeDns(legacy.get("dns") == null ? "" : legacy.get("dns"));
        String username = legacy.get("username") == null ? "" : legacy.get("username");
        String password = legacy.get("password") == null ? "" : legacy.get("password");
        if (isBlank(dns) || isBlank(username) || isBlank(password)) return null;
        return new ServerProfile(StringsKt.take(sha256(dns + "|" + username), 24), "Servidor atual", dns, username, password, false, 0L);
    }
    private String normalizeDns(String raw) {
        String value = StringsKt.trimEnd(StringsKt.trim(raw).toString(), '/');
        if (isBlank(value)) return "";
        if (!StringsKt.startsWith(value, "http://", true) && !StringsKt.startsWith(value, "https://", true)) value = "http://" + value;
        return value;
    }
    /**
     * Returns the first key holding a non-blank string other than the literal "null", or holding a
     * number or boolean, given as text. Objects and arrays are skipped, and "" means no key
     * matched.
     */
    private String optStringValue(JSONObject object, String... keys) {
        for (String key : keys) {
            if (!object.has(key) || object.isNull(key)) continue;
            Object value = object.opt(key);
            if (value instanceof String) { if (!isBlank((CharSequence)value) && !Intrinsics.areEqual(value, "null")) return (String)value; }
            else if (value instanceof Number || value instanceof Boolean) return String.valueOf(value);
        }
        return "";
    }
    /**
     * Numbers are truncated by longValue, so 12.9 gives 12. Strings must parse as whole numbers
     * after trimming, or the next key is tried.
     */
    private long optLongValue(JSONObject object, String... keys) {
        for (String key : keys) {
            if (!object.has(key) || object.isNull(key)) continue;
            Object value = object.opt(key);
            if (value instanceof Number) return ((Number)value).longValue();
            if (value instanceof String) { Number n = StringsKt.toLongOrNull(StringsKt.trim((String)value).toString()); if (n != null) return n.longValue(); }
        }
        return 0L;
    }
    // The first present key decides; values that are not understood give null.
    private Boolean optBooleanFlag(JSONObject object, String... keys) {
        for (String key : keys) {
            if (!object.has(key) || object.isNull(key)) continue;
            Object value = object.opt(key);
            if (value instanceof Boolean) return (Boolean)value;
            // Any nonzero number counts as true, so 2 gives true, while the string "2" is not
            // listed and gives null.
            if (value instanceof Number) return ((Number)value).intValue() != 0;
            if (value instanceof String) {
                String raw = StringsKt.trim((String)value).toString().toLowerCase(Locale.ROOT);
                switch (raw) {
                    case "1": case "true": case "yes": case "sim": case "on": case "primary": case "principal": return true;
                    case "0": case "false": case "no": case "nao": case "não": case "off": return false;
                }
            }
            return null;
        }
        return null;
    }
    private Object parseJsonOrNull(String raw) {
        // The byte-order mark is removed only from the start, after trimming.
        String value = StringsKt.removePrefix(StringsKt.trim(raw).toString(), "\uFEFF");
        if (isBlank(value)) return null;
        try {
            // Only text starting with [ or { is parsed; malformed JSON and any other text give
            // null.
            if (StringsKt.startsWith(value, "[", false)) return new JSONArray(value);
            if (StringsKt.startsWith(value, "{", false)) return new JSONObject(value);
        } catch (Exception ignored) {}
        return null;
    }
    private void deleteRecursively(File file) {
        try {
            // Children are deleted first because File.delete fails on a non-empty directory.
            // Failures are ignored.
            if (file.isDirectory()) { File[] children = file.listFiles(); if (children != null) for (File child : children) deleteRecursively(child); }
            file.delete();
        } catch (Exception ignored) {}
    }
    private String sha256(String value) { return digest("SHA-256", value); }
    private String md5(String value) { return digest("MD5", value); }
    /**
     * Returns the digest as lowercase hex, two characters per byte: 64 characters for SHA-256 and
     * 32 for MD5. The limit of -1 means joinToString never truncates. If the algorithm is
     * unavailable, it returns the hex of String.hashCode, which is shorter, so take(20) and
     * take(24) use it whole.
     */
    private String digest(String algorithm, String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] bytes = digest.digest(value.getBytes(Charsets.UTF_8));
            return ArraysKt.joinToString(bytes, "", "", "", -1, "...", ByteHexFormatter.INSTANCE);
        } catch (Exception e) {
            return Integer.toHexString(value.hashCode());
        }
    }
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
