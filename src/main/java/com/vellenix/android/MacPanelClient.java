/*
 * Talks to the panel's users endpoint for a device MAC and turns its loosely shaped JSON into
 * LookupResult objects. lookup sends several GET variants and one POST, parses each reply through
 * executeLookup and parseLookup, and keeps the best result using the comparator chain defined
 * alongside it. The logout paths share a fixed order: take PanelSessionManager's auth lock,
 * snapshot the session, wipe the local stores, clear the session, and let MacLogoutTask report the
 * logout on its own thread. showBlockScreen records what BlockedActivity should show and, unless
 * the block is for maintenance, wipes the same stores.
 */
package com.vellenix.android;

import kotlin.ranges.RangesKt;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

import kotlin.concurrent.ThreadsKt;

import kotlin.io.CloseableKt;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class MacPanelClient {
    /**
     * Single shared instance. The comparators and background tasks reach its private helpers
     * through the static access$ methods below.
     */
    public static final MacPanelClient INSTANCE = new MacPanelClient();
    /**
     * The shared HTTP client is built on first use by PanelHttpClientFactory. All lookups and the
     * logout call reuse it.
     */
    private static final Lazy client$delegate = LazyKt.lazy(PanelHttpClientFactory.INSTANCE);

    /**
     * Immutable view of one panel reply after normalization. When parseLookup builds it, every
     * string is trimmed and is an empty string rather than null if the reply lacked the value, and
     * raw keeps the whole top-level JSON for the block screen.
     */
    public static final class LookupResult {
        private final String status;
        private final boolean macRegistered;
        private final boolean macPending;
        private final boolean macHasCredentials;
        private final boolean forceLogin;
        private final boolean logout;
        private final String reason;
        private final String message;
        private final String dns;
        /**
         * Distinct DNS base URLs without trailing slashes; when parseLookup builds the result, a
         * non-blank dns is always among them.
         */
        private final List dnsList;
        /**
         * Server profiles that MultiServerManager parsed from the top-level object only, never
         * from nested ones.
         */
        private final List servers;
        private final String username;
        private final String password;
        private final String vencimento;
        private final String nome;
        private final String whatsapp;
        private final String profileImageUrl;
        /**
         * Zero when the reply had no usable number; negative values are clamped to zero, and
         * revendedorId below follows the same rule.
         */
        private final long profileUpdatedAt;
        private final int revendedorId;
        private final String logoUrl;
        /**
         * True when the reply set blocked, or when its status is one of blocked, device_blocked,
         * disabled or banned.
         */
        private final boolean blocked;
        /**
         * Taken only from the top-level block_reason, trimmed and lower-cased.
         */
        private final String blockReason;
        private final String sessionToken;
        private final String credentialsSignature;
        /**
         * The top-level reply object itself, which showBlockScreen reads for its block_* display
         * fields.
         */
        private final JSONObject raw;

        public LookupResult(
                String status,
                boolean macRegistered,
                boolean macPending,
                boolean macHasCredentials,
                boolean forceLogin,
                boolean logout,
                String reason,
                String message,
                String dns,
                List dnsList,
                List servers,
                String username,
                String password,
                String vencimento,
                String nome,
                String whatsapp,
                String profileImageUrl,
                long profileUpdatedAt,
                int revendedorId,
                String logoUrl,
                boolean blocked,
                String blockReason,
                String sessionToken,
                String credentialsSignature,
                JSONObject raw
        ) {
            this.status = status;
            this.macRegistered = macRegistered;
            this.macPending = macPending;
            this.macHasCredentials = macHasCredentials;
            this.forceLogin = forceLogin;
            this.logout = logout;
            this.reason = reason;
            this.message = message;
            this.dns = dns;
            this.dnsList = dnsList;
            this.servers = servers;
            this.username = username;
            this.password = password;
            this.vencimento = vencimento;
            this.nome = nome;
            this.whatsapp = whatsapp;
            this.profileImageUrl = profileImageUrl;
            this.profileUpdatedAt = profileUpdatedAt;
            this.revendedorId = revendedorId;
            this.logoUrl = logoUrl;
            this.blocked = blocked;
            this.blockReason = blockReason;
            this.sessionToken = sessionToken;
            this.credentialsSignature = credentialsSignature;
            this.raw = raw;
        }

        public final String getBlockReason() {
            return blockReason;
        }

        public final boolean isBlocked() {
            return blocked;
        }

        public final String getDns() {
            return dns;
        }

        public final List getDnsList() {
            return dnsList;
        }

        public final boolean isForceLogin() {
            return forceLogin;
        }

        /**
         * Field-by-field equality over all 25 components, using null-aware comparison for strings,
         * lists and raw.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof LookupResult)) {
                return false;
            }
            LookupResult otherResult = (LookupResult) other;
            if (!Intrinsics.areEqual(status, otherResult.status)) return false;
            if (macRegistered != otherResult.macRegistered) return false;
            if (macPending != otherResult.macPending) return false;
            if (macHasCredentials != otherResult.macHasCredentials) return false;
            if (forceLogin != otherResult.forceLogin) return false;
            if (logout != otherResult.logout) return false;
            if (!Intrinsics.areEqual(reason, otherResult.reason)) return false;
            if (!Intrinsics.areEqual(message, otherResult.message)) return false;
            if (!Intrinsics.areEqual(dns, otherResult.dns)) return false;
            if (!Intrinsics.areEqual(dnsList, otherResult.dnsList)) return false;
            if (!Intrinsics.areEqual(servers, otherResult.servers)) return false;
            if (!Intrinsics.areEqual(username, otherResult.username)) return false;
            if (!Intrinsics.areEqual(password, otherResult.password)) return false;
            if (!Intrinsics.areEqual(vencimento, otherResult.vencimento)) return false;
            if (!Intrinsics.areEqual(nome, otherResult.nome)) return false;
            if (!Intrinsics.areEqual(whatsapp, otherResult.whatsapp)) return false;
            if (!Intrinsics.areEqual(profileImageUrl, otherResult.profileImageUrl)) return false;
            if (profileUpdatedAt != otherResult.profileUpdatedAt) return false;
            if (revendedorId != otherResult.revendedorId) return false;
            if (!Intrinsics.areEqual(logoUrl, otherResult.logoUrl)) return false;
            if (blocked != otherResult.blocked) return false;
            if (!Intrinsics.areEqual(blockReason, otherResult.blockReason)) return false;
            if (!Intrinsics.areEqual(sessionToken, otherResult.sessionToken)) return false;
            if (!Intrinsics.areEqual(credentialsSignature, otherResult.credentialsSignature)) return false;
            if (!Intrinsics.areEqual(raw, otherResult.raw)) return false;
            return true;
        }

        public final String getLogoUrl() {
            return logoUrl;
        }

        public final boolean isLogout() {
            return logout;
        }

        public final boolean isMacHasCredentials() {
            return macHasCredentials;
        }

        /**
         * Combines the same fields as equals with the usual 31 multiplier, so equal results hash
         * equally. String and list fields must be non-null here, which parseLookup guarantees; raw
         * may be null and then adds 0.
         */
        @Override
        public int hashCode() {
            int result = status.hashCode();
            result = 31 * result + Boolean.hashCode(macRegistered);
            result = 31 * result + Boolean.hashCode(macPending);
            result = 31 * result + Boolean.hashCode(macHasCredentials);
            result = 31 * result + Boolean.hashCode(forceLogin);
            result = 31 * result + Boolean.hashCode(logout);
            result = 31 * result + reason.hashCode();
            result = 31 * result + message.hashCode();
            result = 31 * result + dns.hashCode();
            result = 31 * result + dnsList.hashCode();
            result = 31 * result + servers.hashCode();
            result = 31 * result + username.hashCode();
            result = 31 * result + password.hashCode();
            result = 31 * result + vencimento.hashCode();
            result = 31 * result + nome.hashCode();
            result = 31 * result + whatsapp.hashCode();
            result = 31 * result + profileImageUrl.hashCode();
            result = 31 * result + Long.hashCode(profileUpdatedAt);
            result = 31 * result + revendedorId;
            result = 31 * result + logoUrl.hashCode();
            result = 31 * result + Boolean.hashCode(blocked);
            result = 31 * result + blockReason.hashCode();
            result = 31 * result + sessionToken.hashCode();
            result = 31 * result + credentialsSignature.hashCode();
            result = 31 * result + (raw == null ? 0 : raw.hashCode());
            return result;
        }

        public final boolean isMacPending() {
            return macPending;
        }

        public final String getMessage() {
            return message;
        }

        public final String getNome() {
            return nome;
        }

        public final String getPassword() {
            return password;
        }

        public final String getProfileImageUrl() {
            return profileImageUrl;
        }

        public final long getProfileUpdatedAt() {
            return profileUpdatedAt;
        }

        public final JSONObject getRaw() {
            return raw;
        }

        public final String getReason() {
            return reason;
        }

        public final int getRevendedorId() {
            return revendedorId;
        }

        public final List getServers() {
            return servers;
        }

        public final String getSessionToken() {
            return sessionToken;
        }

        public final String getStatus() {
            return status;
        }

        /**
         * Lists every field, including password, session token and the raw JSON.
         */
        @Override
        public String toString() {
            return "LookupResult(status=" + status + ", macRegistered=" + macRegistered + ", macPending=" + macPending + ", macHasCredentials=" + macHasCredentials + ", forceLogin=" + forceLogin + ", logout=" + logout + ", reason=" + reason + ", message=" + message + ", dns=" + dns + ", dnsList=" + dnsList + ", servers=" + servers + ", username=" + username + ", password=" + password + ", vencimento=" + vencimento + ", nome=" + nome + ", whatsapp=" + whatsapp + ", profileImageUrl=" + profileImageUrl + ", profileUpdatedAt=" + profileUpdatedAt + ", revendedorId=" + revendedorId + ", logoUrl=" + logoUrl + ", blocked=" + blocked + ", blockReason=" + blockReason + ", sessionToken=" + sessionToken + ", credentialsSignature=" + credentialsSignature + ", raw=" + raw + ")";
        }

        public final String getUsername() {
            return username;
        }

        public final String getVencimento() {
            return vencimento;
        }

        public final String getWhatsapp() {
            return whatsapp;
        }
    }

    private MacPanelClient() {
    }

    /**
     * These static bridges expose the private client, the credential and block checks, and md5 to
     * MacLogoutTask, CredentialsComparator, StatusComparator and MacSyncTask.
     */
    public static final OkHttpClient access$getClient(MacPanelClient panelClient) {
        return panelClient.getClient();
    }

    public static final boolean access$isCredentialsComplete(MacPanelClient panelClient, LookupResult result) {
        return panelClient.isCredentialsComplete(result);
    }

    public static final boolean access$isBlockedOnPanel(MacPanelClient panelClient, LookupResult result) {
        return panelClient.isBlockedOnPanel(result);
    }

    public static final String access$md5(MacPanelClient panelClient, String value) {
        return panelClient.md5(value);
    }

    /**
     * Kotlin's lazy uses synchronized initialization by default, so concurrent first calls from
     * lookup and logout threads still get a single client.
     */
    private final OkHttpClient getClient() {
        return (OkHttpClient) client$delegate.getValue();
    }

    /**
     * Complete means status ok plus non-blank dns, username and password after trimming; a result
     * with status waiting never counts, even with all three filled.
     */
    private final boolean isCredentialsComplete(LookupResult result) {
        return Intrinsics.areEqual(result.getStatus(), "ok") && !StringsKt.isBlank(StringsKt.trim(result.getDns()).toString()) && !StringsKt.isBlank(StringsKt.trim(result.getUsername()).toString()) && !StringsKt.isBlank(StringsKt.trim(result.getPassword()).toString());
    }

    /**
     * Uses the application context, so the mac-panel-sync thread holds no Activity. The non-daemon
     * thread starts at once and the call returns while MacSyncTask does the blocking work.
     */
    public final void syncMacPanel(Context context) {
        Context appContext = context.getApplicationContext();
        ThreadsKt.thread(true, false, null, "mac-panel-sync", -1, new MacSyncTask(appContext));
    }

    /**
     * Only mobile_blocked and tv_blocked count, matched after trimming and lower-casing. blocked
     * with any other reason, or either reason without the blocked flag, returns false.
     */
    private final boolean isBlockedOnPanel(LookupResult result) {
        String blockReason = StringsKt.trim(result.getBlockReason()).toString().toLowerCase(Locale.US);
        return result.isBlocked() && (Intrinsics.areEqual(blockReason, "mobile_blocked") || Intrinsics.areEqual(blockReason, "tv_blocked"));
    }

    /**
     * Matches the key followed by = at the start of the string or right after ? or &, with the key
     * escaped so regex characters match literally. For example, key mac matches ...?x=1&mac=AA but
     * not ...?xmac=AA.
     */
    private final boolean containsParam(String url, String key) {
        String pattern = "(?:^|[?&])" + Regex.Companion.escape(key) + "=";
        Regex regex = new Regex(pattern);
        return regex.containsMatchIn(url);
    }

    private final String appendParams(String url, Map map) {
        String currentUrl = url;
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (StringsKt.isBlank(key) || value == null || StringsKt.isBlank(value) || containsParam(currentUrl, key)) continue;

            // The separator is recomputed on each pass, so the first added parameter gets ? and
            // later ones get &, while a URL that already had a query gets & from the start.
            char separator = StringsKt.contains(currentUrl, "?", false) ? '&' : '?';
            currentUrl = currentUrl + separator + urlEncode(key) + "=" + urlEncode(value);
        }
        return currentUrl;
    }

    /**
     * Builds the candidate GET URLs for one lookup: PanelApi's route form and the plain users
     * endpoint with query parameters. Blank entries are dropped and duplicates removed, so at most
     * two URLs come back.
     */
    private final List buildLookupUrls(String mac, String deviceType, boolean panelLogin, String sessionToken) {
        // A linked map keeps the parameters in this order on the query string. _ts holds the
        // current time in milliseconds, so URLs built at different moments differ.
        Map params = MapsKt.linkedMapOf(
                TuplesKt.to("api_action", "mac_lookup"),
                TuplesKt.to("mac", mac),
                TuplesKt.to("device_type", deviceType),
                TuplesKt.to("include_servers", "1"),
                TuplesKt.to("multi_server", "1"),
                TuplesKt.to("session_check", "1"),
                TuplesKt.to("session_token", sessionToken),
                TuplesKt.to("_ts", String.valueOf(System.currentTimeMillis()))
        );
        // The panel-login variant appends both flags after _ts and otherwise matches the read
        // variant.
        if (panelLogin) {
            params.put("panel_login", "1");
            params.put("fast_panel_login", "1");
        }
        String routeUrl = PanelApi.buildRouteUrl("users", params);
        String baseUrl = PanelApi.PanelRoutes.users();
        List urls = CollectionsKt.listOf(routeUrl, appendParams(baseUrl, params));
        Iterable iterable = urls;
        Collection destination = new ArrayList();
        for (Object item : iterable) {
            if (!StringsKt.isBlank((String) item)) {
                destination.add(item);
            }
        }
        // If both builders produce the same string, distinct leaves a single request.
        return CollectionsKt.distinct(destination);
    }

    /**
     * Failed or unparsable replies are dropped rather than added as null, so the list in lookup
     * holds only parsed results.
     */
    private static final void addLookup(ArrayList target, Request request) {
        LookupResult result = INSTANCE.executeLookup(request);
        if (result != null) {
            target.add(result);
        }
    }

    /**
     * Sends the request synchronously on the shared client. Returns null on any network error,
     * empty body, reply without a JSON object or JSON parse failure, and closes the response on
     * every path.
     */
    private final LookupResult executeLookup(Request request) {
        try {
            Response response = getClient().newCall(request).execute();
            try {
                ResponseBody body = response.body();
                String bodyStr = body != null ? StringsKt.trim(body.string()).toString() : null;
                if (bodyStr == null) {
                    bodyStr = "";
                }
                String responseBody = bodyStr;

                LookupResult lookupResult = null;
                if (!StringsKt.isBlank(responseBody)) {
                    // The body may carry leading noise before the JSON object
                    int start = StringsKt.indexOf(responseBody, '{', 0, false);
                    // When no brace exists, indexOf gives -1 and coerceAtLeast turns it into 0, so
                    // the startsWith check below rejects the text. For example, OK{"status":"ok"}
                    // is cut at index 2 and then parsed.
                    String json = StringsKt.trim(responseBody.substring(RangesKt.coerceAtLeast(start, 0))).toString();
                    if (StringsKt.startsWith(json, "{", false)) {
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            lookupResult = parseLookup(jsonObject);
                        } catch (Exception ignored) {
                        }
                    }
                }
                return lookupResult;
            } finally {
                CloseableKt.closeFinally(response, null);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static final void addDns(List target, String value) {
        String cleaned = StringsKt.trimEnd(value != null ? StringsKt.trim(value).toString() : "", '/');
        if (!StringsKt.isBlank(cleaned) && !Intrinsics.areEqual(cleaned, "null") && !target.contains(cleaned)) {
            target.add(cleaned);
        }
    }

    /**
     * Returns the first value that is neither blank nor the text null, scanning the sources in
     * order and each source's keys in order. Any key in an earlier source therefore beats every
     * key in a later one: a top-level login of x wins over a username of y inside data. Returns an
     * empty string when nothing matches.
     */
    private static final String firstNonBlank(List sources, String... keys) {
        for (Object source : sources) {
            Object jsonSource = source;
            for (String key : keys) {
                String value = StringsKt.trim(((JSONObject) jsonSource).optString(key)).toString();
                if (!StringsKt.isBlank(value) && !Intrinsics.areEqual(value, "null")) {
                    return value;
                }
            }
        }
        return "";
    }

    /**
     * Turns one reply into a LookupResult. Each field accepts several key spellings and is read
     * from the top-level object and up to seven nested ones.
     */
    private final LookupResult parseLookup(JSONObject json) throws JSONException {
        String status = StringsKt.trim(json.optString("status")).toString().toLowerCase(Locale.US);
        boolean macHasCredentials = json.optBoolean("mac_has_credentials", false);

        // Status normalization works like this: success becomes ok, and any other non-blank status
        // is kept lower-cased. With no status, mac_has_credentials or ok set to true gives ok,
        // then logout set to true gives not_registered, and anything else gives waiting.
        String normalizedStatus;
        if (Intrinsics.areEqual(status, "success")) {
            normalizedStatus = "ok";
        } else if (!StringsKt.isBlank(status)) {
            normalizedStatus = status;
        } else if (macHasCredentials || json.optBoolean("ok", false)) {
            normalizedStatus = "ok";
        } else if (json.optBoolean("logout", false)) {
            normalizedStatus = "not_registered";
        } else if (json.optBoolean("mac_pending", false)) {
            normalizedStatus = "waiting";
        } else {
            normalizedStatus = "waiting";
        }

        // The top-level object comes first, then each nested object in this key order; that order
        // decides which value firstNonBlank returns.
        List sources = new ArrayList();
        sources.add(json);
        Iterable keys = CollectionsKt.listOf("data", "dados", "credenciais", "credentials", "usuario", "user", "account");
        for (Object key : keys) {
            String keyStr = (String) key;
            JSONObject nested = json.optJSONObject(keyStr);
            if (nested != null) {
                sources.add(nested);
            }
        }

        // For each source, an array under dns_list is read first, or under dns if dns_list is not
        // an array, and then the single-value keys. addDns keeps first-seen order and drops
        // duplicates.
        List dnsList = new ArrayList();
        for (Object source : sources) {
            JSONObject sourceObj = (JSONObject) source;
            JSONArray dnsArray = sourceObj.optJSONArray("dns_list");
            if (dnsArray == null) {
                dnsArray = sourceObj.optJSONArray("dns");
            }
            if (dnsArray != null) {
                int length = dnsArray.length();
                for (int i = 0; i < length; i++) {
                    addDns(dnsList, dnsArray.optString(i));
                }
            }
            addDns(dnsList, sourceObj.optString("dns"));
            addDns(dnsList, sourceObj.optString("dns_selected"));
            addDns(dnsList, sourceObj.optString("dns_salva"));
            addDns(dnsList, sourceObj.optString("dns_url"));
            addDns(dnsList, sourceObj.optString("base_url"));
            addDns(dnsList, sourceObj.optString("url"));
            addDns(dnsList, sourceObj.optString("host"));
        }

        String rawDns = firstNonBlank(sources, "dns", "dns_selected", "dns_salva", "dns_url", "base_url", "url", "host");
        String dns = StringsKt.trimEnd(rawDns, '/');
        String finalDns;
        if (StringsKt.isBlank(dns)) {
            String firstFromList = (String) CollectionsKt.firstOrNull(dnsList);
            finalDns = firstFromList != null ? firstFromList : "";
        } else {
            finalDns = dns;
        }
        // Guarantees that a non-blank dns is also in dnsList, inserting it at the front when it is
        // missing.
        if (!StringsKt.isBlank(finalDns) && !dnsList.contains(finalDns)) {
            dnsList.add(0, finalDns);
        }

        String username = firstNonBlank(sources, "username", "login", "usuario", "user_name", "xtream_user", "user");
        String password = firstNonBlank(sources, "password", "senha", "pass", "xtream_pass");
        // An "ok" answer without complete credentials is still reported as waiting
        String resultStatus = Intrinsics.areEqual(normalizedStatus, "ok") && (StringsKt.isBlank(finalDns) || StringsKt.isBlank(username) || StringsKt.isBlank(password)) ? "waiting" : normalizedStatus;

        // Explicit booleans in the reply win. When absent, the defaults come from normalizedStatus
        // rather than the downgraded resultStatus, so an ok reply missing a password still
        // defaults macHasCredentials to true.
        boolean macRegistered = json.optBoolean("mac_registered", SetsKt.setOf("waiting", "ok").contains(normalizedStatus));
        boolean macPending = json.optBoolean("mac_pending", Intrinsics.areEqual(normalizedStatus, "waiting"));
        // The earlier read only fed the status fallback; this one stores the flag with its
        // status-based default.
        macHasCredentials = json.optBoolean("mac_has_credentials", Intrinsics.areEqual(normalizedStatus, "ok"));
        boolean forceLogin = json.optBoolean("force_login", false);
        boolean logout = json.optBoolean("logout", false);
        String reason = firstNonBlank(sources, "reason", "logout_reason", "pending_reason");
        String message = firstNonBlank(sources, "message", "mensagem");
        List servers = MultiServerManager.INSTANCE.parseServerList(json);
        String vencimento = firstNonBlank(sources, "vencimento", "vencimento_painel", "vencimento_xui", "expiration", "expira");
        String nome = firstNonBlank(sources, "nome_cliente", "nome", "name", "cliente");
        String whatsapp = firstNonBlank(sources, "whatsapp", "telefone", "phone");
        String profileImageUrl = firstNonBlank(sources, "profile_image_url");
        Long profileUpdatedAtLong = StringsKt.toLongOrNull(firstNonBlank(sources, "profile_updated_at"));
        // Unparsable text gives 0 and negative values clamp to 0: -5 and abc both give 0, while 42
        // stays 42.
        long profileUpdatedAt = profileUpdatedAtLong != null ? RangesKt.coerceAtLeast(profileUpdatedAtLong.longValue(), 0L) : 0L;

        Integer revendedorIdInt = StringsKt.toIntOrNull(firstNonBlank(sources, "revendedor_id", "owner_id", "usuario_id"));
        // Same parsing and clamping rule as profileUpdatedAt.
        int revendedorId = revendedorIdInt != null ? RangesKt.coerceAtLeast(revendedorIdInt.intValue(), 0) : 0;

        String logoUrl = firstNonBlank(sources, "logo_url", "revenda_logo_url");
        boolean blocked = json.optBoolean("blocked", false) || SetsKt.setOf("blocked", "device_blocked", "disabled", "banned").contains(normalizedStatus);
        String blockReason = StringsKt.trim(json.optString("block_reason")).toString().toLowerCase(Locale.US);
        String sessionToken = firstNonBlank(sources, "session_token");
        String credentialsSignature = firstNonBlank(sources, "credentials_signature");

        LookupResult result = new LookupResult(
                resultStatus,
                macRegistered,
                macPending,
                macHasCredentials,
                forceLogin,
                logout,
                reason,
                message,
                finalDns,
                dnsList,
                servers,
                username,
                password,
                vencimento,
                nome,
                whatsapp,
                profileImageUrl,
                profileUpdatedAt,
                revendedorId,
                logoUrl,
                blocked,
                blockReason,
                sessionToken,
                credentialsSignature,
                json
        );
        return result;
    }

    /**
     * Stores the texts and images BlockedActivity shows in the block_screen preferences, wipes
     * local account data unless the block is for maintenance, and then opens BlockedActivity. json
     * may be null, in which case every field uses its default.
     */
    public final void showBlockScreen(Context context, String message, JSONObject json) {
        Context appContext = context.getApplicationContext();

        // block_title and block_message replace the defaults only when non-blank. The QR payload
        // falls back to block_qrcode_url, the logo to revenda_logo_url and the background to
        // maintenance_background.
        try {
            SharedPreferences.Editor editor = appContext.getSharedPreferences("block_screen", 0).edit();
            String title = "Acesso bloqueado";
            if (json != null) {
                String optTitle = json.optString("block_title");
                if (optTitle != null && !StringsKt.isBlank(optTitle)) {
                    title = optTitle;
                }
            }
            String blockMessage = message;
            if (json != null) {
                String optMessage = json.optString("block_message");
                if (optMessage != null && !StringsKt.isBlank(optMessage)) {
                    blockMessage = optMessage;
                }
            }
            String qrcodePayload = json != null ? json.optString("block_qrcode_payload") : null;
            if (qrcodePayload == null || StringsKt.isBlank(qrcodePayload)) {
                qrcodePayload = json != null ? json.optString("block_qrcode_url") : null;
                if (qrcodePayload == null) {
                    qrcodePayload = "";
                }
            }
            String logoUrl = json != null ? json.optString("logo_url") : null;
            if (logoUrl == null || StringsKt.isBlank(logoUrl)) {
                logoUrl = json != null ? json.optString("revenda_logo_url") : null;
                if (logoUrl == null) {
                    logoUrl = "";
                }
            }
            String backgroundUrl = json != null ? json.optString("block_background") : null;
            if (backgroundUrl == null || StringsKt.isBlank(backgroundUrl)) {
                backgroundUrl = json != null ? json.optString("maintenance_background") : null;
                if (backgroundUrl == null) {
                    backgroundUrl = "";
                }
            }
            // apply writes asynchronously, and any failure in this block is swallowed so the
            // screen still opens. show_qrcode defaults to true.
            editor.putString("title", title)
                    .putString("message", blockMessage)
                    .putBoolean("show_qrcode", json != null ? json.optBoolean("block_show_qrcode", true) : true)
                    .putString("qrcode_url", (json != null) ? json.optString("block_qrcode_url", "") : "")
                    .putString("qrcode_payload", qrcodePayload)
                    .putString("logo_url", logoUrl)
                    .putString("background_url", backgroundUrl)
                    .putString("reason", (json != null) ? json.optString("block_reason", "") : "")
                    .apply();
        } catch (Exception ignored) {
        }

        // A block_reason of maintenance, matched case-insensitively, leaves user, servers,
        // preferences, branding and profile in place. Any other reason, or a null json, wipes
        // them.
        boolean isMaintenance = json != null && StringsKt.equals(json.optString("block_reason", ""), "maintenance", true);

        // Each store is cleared in its own try, so one failing store does not stop the others.
        if (!isMaintenance) {
            try {
                new UserDatabase(appContext).clearUser();
            } catch (Exception ignored) {
            }
            try {
                MultiServerManager.INSTANCE.clearServers(appContext);
            } catch (Exception ignored) {
            }
            try {
                appContext.getSharedPreferences("iptv", 0).edit().clear().apply();
            } catch (Exception ignored) {
            }
            try {
                BrandingStore.INSTANCE.clearBranding(appContext);
            } catch (Exception ignored) {
            }
            try {
                ProfileSync.clearProfile$default(ProfileSync.instance, appContext, null, 2, null);
            } catch (Exception ignored) {
            }
            try {
                appContext.getSharedPreferences("continue_sync_state", 0).edit().clear().apply();
            } catch (Exception ignored) {
            }
        }

        // If BlockedActivity cannot be started, the method falls back to the login path with
        // reason panel_logout.
        try {
            Intent intent = new Intent(appContext, BlockedActivity.class);
            intent.addFlags(335577088);
            appContext.startActivity(intent);
        } catch (Exception e) {
            logoutToLogin$default(this, appContext, message, null, 4, null);
        }
    }

    /**
     * Bit 4 in the mask marks the reason as omitted and substitutes panel_logout; no other bit is
     * read.
     */
    public static void logoutToLogin$default(MacPanelClient macPanelClient, Context context, String message, String str, int i, Object obj) {
        if ((i & 4) != 0) {
            str = "panel_logout";
        }
        macPanelClient.logoutToLogin(context, message, str);
    }

    /**
     * Requires PanelSessionManager's auth lock. Without it, the method returns at once and changes
     * nothing.
     */
    public final void logoutToLogin(Context context, String message, String reason) {
        Context appContext = context.getApplicationContext();
        PanelSessionManager sessionManager = PanelSessionManager.instance;
        if (!sessionManager.tryAcquireAuthLock()) {
            return;
        }

        // The snapshot is taken before clearSession below, so the panel request carries the token
        // and signature that were current. That request starts now on its own thread and runs
        // alongside the local wipe.
        PanelSessionManager.Snapshot snapshot = sessionManager.currentSnapshot(appContext);
        String macStr = resolveMac(appContext);
        clearMacCredentials$default(this, appContext, macStr, snapshot, reason, null, 16, null);

        try {
            new UserDatabase(appContext).clearUser();
        } catch (Exception ignored) {
        }
        try {
            MultiServerManager.INSTANCE.clearServers(appContext);
        } catch (Exception ignored) {
        }
        try {
            appContext.getSharedPreferences("iptv", 0).edit().clear().apply();
        } catch (Exception ignored) {
        }
        try {
            appContext.getSharedPreferences("continue_sync_state", 0).edit().clear().apply();
        } catch (Exception ignored) {
        }
        try {
            BrandingStore.INSTANCE.clearBranding(appContext);
        } catch (Exception ignored) {
        }
        try {
            ProfileSync.clearProfile$default(ProfileSync.instance, appContext, null, 2, null);
        } catch (Exception ignored) {
        }
        // The session is cleared after the stores and before LoginActivity opens with the logout
        // message and the force_clean_login flag.
        PanelSessionManager.instance.clearSession(appContext);

        try {
            Intent intent = new Intent(appContext, LoginActivity.class);
            intent.addFlags(335577088);
            intent.putExtra("logged_out", true);
            intent.putExtra("logout_reason", message);
            intent.putExtra("force_clean_login", true);
            appContext.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * App-initiated logout with the same wipe as logoutToLogin but without opening a screen.
     * action runs on the main thread once the panel request finishes, or immediately on the
     * calling thread when the auth lock is not obtained.
     */
    public final void logout(Context context, Function0 action) {
        Context appContext = context.getApplicationContext();
        PanelSessionManager sessionManager = PanelSessionManager.instance;
        if (!sessionManager.tryAcquireAuthLock()) {
            if (action != null) {
                action.invoke();
            }
            return;
        }

        // Both are captured before the stores and session are cleared, so the request below
        // reports the MAC and session from before logout.
        PanelSessionManager.Snapshot snapshot = sessionManager.currentSnapshot(appContext);
        String macStr = resolveMac(appContext);
        try {
            new UserDatabase(appContext).clearUser();
        } catch (Exception ignored) {
        }
        try {
            MultiServerManager.INSTANCE.clearServers(appContext);
        } catch (Exception ignored) {
        }
        try {
            appContext.getSharedPreferences("iptv", 0).edit().clear().apply();
        } catch (Exception ignored) {
        }
        try {
            appContext.getSharedPreferences("continue_sync_state", 0).edit().clear().apply();
        } catch (Exception ignored) {
        }
        try {
            BrandingStore.INSTANCE.clearBranding(appContext);
        } catch (Exception ignored) {
        }
        try {
            ProfileSync.clearProfile$default(ProfileSync.instance, appContext, null, 2, null);
        } catch (Exception ignored) {
        }
        PanelSessionManager.instance.clearSession(appContext);
        // Unlike in logoutToLogin, the panel request starts only after the local wipe, and it uses
        // reason app_logout.
        clearMacCredentials(appContext, macStr, snapshot, "app_logout", action);
    }

    /**
     * Starts MacLogoutTask on a non-daemon thread named mac-panel-safe-logout and returns
     * immediately.
     */
    private final void clearMacCredentials(Context context, String mac, PanelSessionManager.Snapshot snapshot, String reason, Function0 callback) {
        ThreadsKt.thread(true, false, null, "mac-panel-safe-logout", -1, new MacLogoutTask(mac, context, reason, snapshot, callback));
    }

    /**
     * Bit 16 in the mask marks the callback as omitted and passes null.
     */
    static void clearMacCredentials$default(MacPanelClient macPanelClient, Context context, String mac, PanelSessionManager.Snapshot snapshot, String reason, Function0 callback, int i, Object o) {
        if ((i & 16) != 0) {
            callback = null;
        }
        macPanelClient.clearMacCredentials(context, mac, snapshot, reason, callback);
    }

    /**
     * Prefers the trimmed MAC stored with the user. Falls back to DeviceMacId's device id when
     * that MAC is blank or loading fails, and returns an empty string if the fallback also throws.
     */
    private final String resolveMac(Context context) {
        String macStr;
        try {
            Map user = new UserDatabase(context).loadUser();
            String mac = user != null ? (String) user.get("mac") : null;
            if (mac == null) mac = "";
            macStr = StringsKt.trim(mac).toString();
            if (StringsKt.isBlank(macStr)) {
                macStr = DeviceMacId.getDeviceId(context);
            }
        } catch (Exception ignored) {
            try {
                return DeviceMacId.getDeviceId(context);
            } catch (Exception ignored2) {
                return "";
            }
        }
        return macStr;
    }

    /**
     * Blocking call, because every request runs synchronously, so it must run off the main thread
     * as MacSyncTask does. Returns null for a blank normalized MAC before any request is made, or
     * when no reply parsed.
     */
    public final LookupResult lookup(Context context, String mac) {
        String macStr = DeviceMacId.normalizeMac(mac);
        if (StringsKt.isBlank(macStr)) {
            return null;
        }

        // Requests run in a fixed order — read URLs, then panel-login URLs, then one POST — and
        // results keep that order, which decides ties below.
        ArrayList results = new ArrayList();
        String deviceType = TvDeviceDetector.getDeviceTypeName(context);
        // The same session token goes into every GET; the POST reads the snapshot again.
        String sessionToken = PanelSessionManager.instance.currentSnapshot(context).getToken();

        List readUrls = buildLookupUrls(macStr, deviceType, false, sessionToken);
        for (Object urlObj : readUrls) {
            String url = (String) urlObj;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("Cache-Control", "no-cache, no-store")
                    .build();
            addLookup(results, request);
        }

        List loginUrls = buildLookupUrls(macStr, deviceType, true, sessionToken);
        for (Object urlObj : loginUrls) {
            String url = (String) urlObj;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("Cache-Control", "no-cache, no-store")
                    .build();
            addLookup(results, request);
        }

        // Any throwable while building or sending the POST is caught, so the GET results alone
        // decide.
        try {
            Result.Companion companion = Result.Companion;
            FormBody formBody = new FormBody.Builder()
                    .add("api_action", "mac_lookup")
                    .add("panel_login", "1")
                    .add("fast_panel_login", "1")
                    .add("include_servers", "1")
                    .add("multi_server", "1")
                    .add("mac", macStr)
                    .add("device_type", deviceType)
                    .add("session_check", "1")
                    .add("session_token", PanelSessionManager.instance.currentSnapshot(context).getToken())
                    .build();
            Request request = new Request.Builder()
                    .url(PanelApi.PanelRoutes.users())
                    .post(formBody)
                    .header("Cache-Control", "no-cache, no-store")
                    .header("Pragma", "no-cache")
                    .build();
            addLookup(results, request);
        } catch (Throwable e) {
            Result.Companion companion = Result.Companion;
            ResultKt.createFailure(e);
        }

        // Empty only when all of the up to five requests failed or returned nothing parseable.
        if (results.isEmpty()) {
            return null;
        }

        // Ranked by status, then server count, credential completeness and DNS count
        LookupResult best = (LookupResult) CollectionsKt.maxWithOrNull(results,
                new DnsCountComparator(
                        new CredentialsComparator(
                                new ServerCountComparator(
                                        new StatusComparator()
                                )
                        )
                )
        );
        // maxWithOrNull replaces its candidate only on a strictly greater element, so among
        // equally ranked results the earliest request wins.
        return best;
    }

    /**
     * Form-style UTF-8 encoding, so a space becomes + and : becomes %3A. If encoding throws, the
     * raw value is used.
     */
    private final String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte with zero padding, so byte 0x0a
     * becomes 0a. Returns an empty string if MD5 is unavailable or hashing fails.
     */
    private final String md5(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                sb.append(format);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
