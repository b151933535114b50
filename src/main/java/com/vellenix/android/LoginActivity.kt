/*
 * Runs the login screen for an Xtream-style service and decides how the device gets its
 * credentials. If credentials are already saved, it goes straight on; otherwise it shows the
 * device MAC and keeps polling a panel for credentials assigned to that MAC, retrying every four
 * seconds. From the same screen the user can also type a username and password, request a free
 * trial, or show a pairing code. Panel hits reach completeLogin, which stores the connection, DNS
 * list and catalog-cache flags in the "iptv" preferences and the user database, then hands off to
 * SplashActivity. The volatile flags coordinate the UI thread, worker threads and delayed handler
 * posts, and most paths re-check finished, isFinishing and isDestroyed before touching views.
 */
package com.vellenix.android

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : Activity() {

    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnWhatsApp: AppCompatImageButton
    internal lateinit var btnTestarGratis: Button
    private lateinit var btnEntrarSemLogin: Button
    internal lateinit var textStatus: TextView
    private lateinit var txtVersao: TextView
    private lateinit var txtMacFooter: TextView
    /**
     * txtMacFooter shows only the "MAC:" label; txtMacFooter2 shows the uppercased MAC itself,
     * both set in initViews.
     */
    private lateinit var txtMacFooter2: TextView

    /**
     * Set once by startMainActivity and never cleared, so every later callback, delayed action or
     * click handler that checks it becomes a no-op after the hand-off to SplashActivity.
     */
    @Volatile private var finished = false
    /**
     * True while a trial request or a manual login is running; it blocks new clicks, panel polls,
     * auto trials and the back-press dialog until enableLoginControls or a retry clears it.
     */
    @Volatile private var loginInProgress = false
    /**
     * Set while a panel lookup is in flight or polling was just started; maybeAutoTrial refuses to
     * start a trial while it is true.
     */
    @Volatile private var pollingActive = false
    /**
     * Latches after the first automatic trial, so maybeAutoTrial can fire at most once per
     * activity instance.
     */
    @Volatile private var autoTestStarted = false
    /**
     * Set when an automatic trial failed or returned no credentials; maybeAutoTrial then stays off
     * for the rest of the activity's life.
     */
    @Volatile private var autoLoginPending = false
    /**
     * maybeAutoTrial does nothing while this is false.
     */
    @Volatile internal var autoTrialAllowed = false
    /**
     * Armed by fillCredentialsAndLogin and cleared by completeLogin; retryTrialLogin only resends
     * the trial login while it is true.
     */
    @Volatile private var retryPending = false
    /**
     * Remaining resend attempts for a freshly created trial, set to 4 by fillCredentialsAndLogin
     * and decremented by retryTrialLogin.
     */
    @Volatile private var retryCount = 0
    /**
     * True from startPanelPolling until cancelPendingRunnable; pollPanel, handlePollResult and
     * scheduleRetry all stop the loop when it is false.
     */
    @Volatile private var polling = false
    /**
     * Guards against overlapping panel lookups: pollPanel sets it before starting a thread and the
     * result or error handler clears it.
     */
    @Volatile private var pollingFlag = false
    /**
     * Counts consecutive scheduled polls so the status text can show the attempt number; reset to
     * 0 each time polling starts.
     */
    @Volatile private var statusRepeatCount = 0
    @Volatile internal var trialRetryAllowed = true
    /**
     * When false, the trial button and dialog show "Teste indisponível" instead of requesting;
     * scheduleRetry also uses it to decide whether the trial button is enabled.
     */
    @Volatile internal var trialAvailable = true
    /**
     * Support target for the WhatsApp button: a URL or a phone number, read by openWhatsApp.
     */
    @Volatile internal var supportContact: String = ""
    @Volatile internal var pendingNote: String = ""
    /**
     * The one queued panel poll, kept so it can be removed before queuing another or when polling
     * stops.
     */
    private var pendingRunnable: Runnable? = null

    /**
     * Shared by the support lookup, the trial request and every server probe, including those
     * running in parallel. Connect gives up after 15 s, reads and writes after 35 s, and the whole
     * call after 60 s.
     */
    private val httpClient: OkHttpClient = NetworkClient.INSTANCE.newClientBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(35, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Main-thread handler that owns pendingRunnable; cancelPendingRunnable and onDestroy remove
     * posts only from this handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Gap between panel polls, in milliseconds.
     */
    private val retryDelayMs = 4000L

    /**
     * Result of a successful probe: the base URL that answered, plus the user and server info
     * objects taken from its JSON.
     */
    private class LoginProbe(val server: String, val userInfo: JSONObject, val serverInfo: JSONObject)

    /**
     * Posts the device MAC and device type to the support URL on a worker thread. On status
     * "success" it opens a wa.me link to the returned number, with the returned message as
     * pre-filled text; otherwise it shows an error in textStatus.
     */
    private fun showSupportError() {
        val mac = getDeviceMac().lowercase(Locale.ROOT)
        thread {
            try {
                val formBody = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", TvDeviceDetector.getDeviceTypeName(this@LoginActivity))
                    .build()
                val request = Request.Builder()
                    .url(PanelApi.getSupportUrl())
                    .post(formBody)
                    .build()
                val response = httpClient.newCall(request).execute()
                // A missing body or non-JSON text throws here and ends in the "Erro de conexão"
                // branch.
                val obj = JSONObject(response.body?.string())
                if (obj.optString("status") == "success") {
                    // The message is URI-encoded so spaces and accents survive as the text query
                    // parameter.
                    val url = "https://wa.me/${obj.optString("whatsapp")}?text=${Uri.encode(obj.optString("mensagem"))}"
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } else runOnUiThread { textStatus.setText("Erro ao obter dados do suporte") }
            } catch (e: Exception) {
                runOnUiThread { textStatus.setText("Erro de conexão") }
            }
        }
    }

    /**
     * Stops the panel polling loop: clearing polling makes any in-flight result or error handler
     * bail out, and removing pendingRunnable drops the next queued poll. It is called before a
     * login starts, when a block is final, and in onDestroy.
     */
    private fun cancelPendingRunnable() {
        polling = false
        pollingFlag = false
        pollingActive = false
        pendingRunnable?.let { handler.removeCallbacks(it) }
        pendingRunnable = null
    }

    /**
     * Returns true only if the saved host, user and pass form a complete connection and the user
     * database reports a stored user; any database exception counts as no session.
     */
    private fun restoreSession(): Boolean {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        val savedConnection = XtreamUrls.parseConnection(
            prefs.getString("host", "") ?: "",
            prefs.getString("user", "") ?: "",
            prefs.getString("pass", "") ?: ""
        )
        if (!savedConnection.isComplete) {
            return false
        }

        // When parsing changes the host into a different base URL, the normalized triple is
        // written back so later reads see the same form.
        if (savedConnection.baseUrl != (prefs.getString("host", "") ?: "")) {
            prefs.edit()
                .putString("host", savedConnection.baseUrl)
                .putString("user", savedConnection.username)
                .putString("pass", savedConnection.password)
                .apply()
        }

        // hasUser is checked even when the preferences look complete, so preferences without a
        // matching database row do not skip the login screen.
        return try {
            UserDatabase(this).hasUser()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Puts trial credentials into the input fields and presses the login button after 1.8 s, so
     * the trial goes through the same validation as a manual login.
     */
    private fun fillCredentialsAndLogin(username: String, password: String, autoMode: Boolean) {
        if (finished || isFinishing || isDestroyed) return
        val user = username.trim()
        val pass = password.trim()
        // In auto mode, an empty result also sets autoLoginPending, which stops maybeAutoTrial
        // from trying again.
        if (user.isBlank() || pass.isBlank()) {
            if (autoMode) autoLoginPending = true
            enableLoginControls()
            textStatus.text = "Teste gerado, mas não retornou usuário e senha."
            return
        }

        inputUser.setText(user)
        inputPass.setText(pass)
        // Moves the caret to the end of each field; runCatching keeps a failing setSelection from
        // aborting the login.
        runCatching { inputUser.setSelection(inputUser.text?.length ?: 0) }
        runCatching { inputPass.setSelection(inputPass.text?.length ?: 0) }

        loginInProgress = false
        pollingActive = false
        // Arms retryTrialLogin with four resends, which are used if the first validation of a new
        // trial fails.
        retryPending = true
        retryCount = 4
        btnLogin.isEnabled = true
        // Only the login button stays enabled, so the user cannot start a second trial while this
        // one is being validated.
        btnTestarGratis.isEnabled = false
        btnEntrarSemLogin.isEnabled = false
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        textStatus.text = if (autoMode) {
            "Teste criado. Entrando automaticamente..."
        } else {
            "Teste criado. Preenchendo acesso e entrando..."
        }

        // The delayed click is skipped if a login already started or the screen is going away, so
        // a manual click in those 1.8 s is not doubled.
        postDelayedAction(1800) {
            if (!finished && !loginInProgress && !isFinishing && !isDestroyed) {
                btnLogin.performClick()
            }
        }
    }

    /**
     * Stops panel polling and clears both progress flags; it runs at the start of every manual
     * login click.
     */
    private fun resetLoginState() {
        cancelPendingRunnable()
        loginInProgress = false
        pollingActive = false
    }

    /**
     * Final step for a validated account. It rejects incomplete connections, then records
     * branding, the user row, the panel session and the connection in preferences, with cache
     * flags that tell the splash screen whether the catalog must be downloaded again. It opens
     * SplashActivity last.
     */
    internal fun completeLogin(
        mac: String,
        dns: String,
        username: String,
        password: String,
        dnsList: List<String>,
        vencimento: String,
        nome: String,
        whatsapp: String,
        fromPanel: Boolean = false,
        revendedorId: Int = 0,
        logoUrl: String = "",
        sessionToken: String = ""
    ) {
        if (finished || isFinishing || isDestroyed) return
        // Stops panel polling and trial resends first, so no queued poll or retry click can fire
        // after the hand-off.
        cancelPendingRunnable()
        retryPending = false
        retryCount = 0
        GuestAccess.disableGuestMode(this)

        val connection = XtreamUrls.parseConnection(
            dns,
            username,
            password
        )
        val resolvedDns = connection.baseUrl
        val resolvedUsername = connection.username
        val resolvedPassword = connection.password

        // An incomplete parse re-enables the controls and leaves the stored session untouched.
        if (!connection.isComplete) {
            enableLoginControls()
            textStatus.text = "Usuário, senha ou DNS inválido."
            return
        }

        val storage = getSharedPreferences("iptv", MODE_PRIVATE)
        val previousHost = storage.getString("host", "") ?: ""
        val previousUser = storage.getString("user", "") ?: ""
        val previousPass = storage.getString("pass", "") ?: ""

        val detector = CatalogFingerprint.INSTANCE
        val sameServer =
            detector.normalizeHost(previousHost) == detector.normalizeHost(resolvedDns) &&
                previousUser.trim() == resolvedUsername &&
                previousPass.trim() == resolvedPassword
        // When true, the splash screen can skip the download: the flags below are written as
        // "done", 100 percent and ready.
        val cacheAlreadyFresh = detector.isCacheFresh(
            this,
            resolvedDns,
            resolvedUsername,
            resolvedPassword,
            sameServer
        )
        val fingerprint = detector.buildFingerprint(resolvedDns, resolvedUsername, resolvedPassword)
        val cacheNamespace = detector.buildCacheKey(resolvedDns, resolvedUsername, resolvedPassword)
        // Incremented on every login, e.g. a stored 3 becomes 4; a missing value starts from 0, so
        // the first login writes 1.
        val nextGeneration = storage.getLong("server_generation", 0L) + 1L
        val finalDnsList = mergeUrlLists(dnsList, listOf(resolvedDns))

        // MD5 of "mac|dns|user|pass" as lowercase hex; any change to one of the four produces a
        // different device_hash.
        val deviceHash = md5Hex(mac + "|" + resolvedDns + "|" + resolvedUsername + "|" + resolvedPassword)
        BrandingStore.INSTANCE.saveBranding(this, revendedorId, logoUrl)

        // The database row is written before the preferences; restoreSession needs both to resume
        // a session.
        UserDatabase(this).saveUser(mac, resolvedDns, resolvedUsername, resolvedPassword, vencimento, nome, whatsapp)
        PanelSessionManager.instance.saveSession(this, sessionToken)

        // A single editor batch, so host, credentials, namespace, generation and download state
        // are applied together by the one apply call below.
        val editor = storage.edit()
            .putString("host", resolvedDns)
            .putString("user", resolvedUsername)
            .putString("pass", resolvedPassword)
            .putString("dns_list", org.json.JSONArray(finalDnsList).toString())
            .putString("device_hash", deviceHash)
            .putString("active_server_namespace", cacheNamespace)
            .putLong("server_generation", nextGeneration)
            .putBoolean("cache_pronto", cacheAlreadyFresh)
            .putBoolean("arquivos_prontos", cacheAlreadyFresh)
            .putBoolean("download_running", false)
            .putString("download_phase", if (cacheAlreadyFresh) "done" else "waiting_splash")
            .putInt("download_percent", if (cacheAlreadyFresh) 100 else 0)
            .putString("download_error", "")
            .putLong("download_progress_at", if (cacheAlreadyFresh) System.currentTimeMillis() else 0L)
            .putBoolean("force_reload_home", true)

        // With a fresh cache the fingerprint is final. Otherwise it waits as pending, and a
        // different server also loses its old fingerprint and last update time, so stale catalog
        // data is not treated as current.
        if (cacheAlreadyFresh) {
            editor.putString("catalog_fingerprint", fingerprint)
                .remove("pending_catalog_fingerprint")
        } else {
            editor.putString("pending_catalog_fingerprint", fingerprint)
            if (!sameServer) editor.remove("catalog_fingerprint").remove("last_cache_update")
        }
        editor.apply()

        // Only panel logins copy the resolved values back into the fields; other paths already
        // show what the user typed or the trial filled in.
        if (fromPanel) {
            inputUser.setText(resolvedUsername)
            inputPass.setText(resolvedPassword)
        }

        textStatus.text = "Login validado. Preparando catálogo..."
        startMainActivity()
    }

    /**
     * Treats a response as success if status, result, success or auth (top level or inside one of
     * six wrapper objects) is one of the listed words, compared trimmed and lowercased, or if the
     * status code is 2xx. For example {"status":"OK"} and {"code":200} pass, {"status":"error"}
     * does not.
     */
    private fun isSuccessResponse(json: JSONObject): Boolean {
        fun valid(value: Any?): Boolean =
            value?.toString()?.trim()?.lowercase(Locale.US) in setOf(
                "ok", "success", "true", "1", "active", "enabled", "authorized", "authenticated"
            )

        if (valid(json.opt("status")) || valid(json.opt("result")) || valid(json.opt("success")) || valid(json.opt("auth"))) return true
        // statusCode wins over code; when neither exists the value is 0, which falls outside
        // 200..299.
        val code = json.optInt("statusCode", json.optInt("code", 0))
        if (code in 200..299) return true
        // Only the first level of each wrapper is checked, e.g. {"data":{"success":true}} passes
        // but a deeper nesting does not.
        listOf("data", "payload", "account", "user", "usuario", "cliente").forEach { key ->
            val child = json.optJSONObject(key) ?: return@forEach
            if (valid(child.opt("status")) || valid(child.opt("result")) || valid(child.opt("success")) || valid(child.opt("auth"))) return true
        }
        return false
    }

    /**
     * Expands every host into candidate URLs, probes all of them in parallel, and returns the base
     * URL of the first probe that succeeds, or null. On success it stores the account status,
     * expiry and server details from that probe in preferences.
     */
    internal fun resolveXtreamServer(hosts: List<String>, username: String, password: String): String? {
        val variants = LinkedHashSet<String>()
        // The LinkedHashSet drops duplicate candidates produced by different hosts while keeping
        // their first order.
        hosts.forEach { host -> (XtreamUrls.resolveCandidateUrls(host) as List<String>).forEach(variants::add) }
        if (variants.isEmpty()) return null

        // TVs use 2 threads; other devices use up to 4, never more than the number of candidates,
        // and never fewer than 1.
        val executor = Executors.newFixedThreadPool(
            (if (DeviceUtils.isTv(this)) 2 else minOf(4, variants.size)).coerceAtLeast(1)
        )
        val completion = ExecutorCompletionService<LoginProbe?>(executor)
        val tasks = variants.map { host ->
            completion.submit(Callable { probeDns(host, username, password) })
        }
        // Fica com a primeira sondagem que encontrar um servidor válido.
        var result: LoginProbe? = null
        // The completion service yields tasks in finishing order, so the fastest valid server
        // wins. The loop takes at most one result per task, so it cannot block after every probe
        // has finished.
        for (attempt in 1..variants.size) {
            // A probe that threw is counted as null and the loop waits for the next one.
            result = runCatching { completion.take().get() }.getOrNull()
            if (result != null) break
        }

        // Remaining probes are cancelled and the pool interrupted, so slower candidates stop once
        // a winner exists or all have failed.
        tasks.forEach { it.cancel(true) }
        executor.shutdownNow()
        val probe = result ?: return null
        // Stored as the raw JSON text of the field, or empty when absent.
        val allowedOutput = probe.userInfo.opt("allowed_output_formats")?.toString()
        // The expiry and server URL each take the first non-blank of several field names.
        // xtream_xui uses an explicit "xui" flag when present and otherwise falls back to whether
        // the server info has a "version" field.
        getSharedPreferences("iptv", MODE_PRIVATE).edit()
            .putString("xtream_status", probe.userInfo.optString("status"))
            .putString("xtream_exp_date", firstNonBlank(
                probe.userInfo.optString("exp_date"),
                probe.userInfo.optString("expiration"),
                probe.userInfo.optString("expires_at")
            ))
            .putString("xtream_allowed_output_formats", allowedOutput ?: "")
            .putString("xtream_server_url", firstNonBlank(
                probe.serverInfo.optString("url"),
                probe.serverInfo.optString("host"),
                probe.server
            ))
            .putString("xtream_server_port", probe.serverInfo.optString("port"))
            .putString("xtream_server_https_port", probe.serverInfo.optString("https_port"))
            .putString("xtream_server_protocol", probe.serverInfo.optString("server_protocol"))
            .putBoolean("xtream_xui", probe.serverInfo.optBoolean("xui", probe.serverInfo.has("version")))
            .putString("xtream_version", probe.serverInfo.optString("version"))
            .apply()

        return probe.server
    }

    /**
     * Builds a base URL from the server block of an API response, using baseUrl to fill in a
     * missing protocol, host, port or path. Returns "" when no server block or no host is found.
     */
    private fun extractServerUrl(root: JSONObject, baseUrl: String): String {
        val serverInfo = findObjectByKeys(root, setOf("server_info", "serverinfo", "server", "portal")) ?: return ""
        val fallback = runCatching { Uri.parse(baseUrl) }.getOrNull()
        // Any protocol other than "https" becomes "http", e.g. "HTTPS" gives https and "rtmp"
        // gives http.
        val protocol = firstNonBlank(
            serverInfo.optString("server_protocol"),
            serverInfo.optString("protocol"),
            fallback?.scheme
        ).lowercase(Locale.US).ifBlank { "http" }.let { if (it == "https") "https" else "http" }
        val rawUrl = firstNonBlank(
            serverInfo.optString("url"),
            serverInfo.optString("host"),
            serverInfo.optString("hostname"),
            serverInfo.optString("domain")
        ).trimEnd('/')

        // A value that already has a scheme is used as is, apart from normalization; its port and
        // path are not rebuilt.
        if (rawUrl.startsWith("http://", true) || rawUrl.startsWith("https://", true)) {
            return XtreamUrls.normalizeBaseUrl(rawUrl)
        }

        // A bare host such as "example.com" is given the protocol; a blank value reuses baseUrl
        // entirely.
        val parsed = runCatching { Uri.parse(if (rawUrl.isBlank()) baseUrl else "$protocol://$rawUrl") }.getOrNull()
        val host = parsed?.host.orEmpty().ifBlank { fallback?.host.orEmpty() }
        if (host.isBlank()) return ""
        // The port is taken from the protocol-specific field, then server_port, then the parsed
        // URL, then baseUrl, keeping only values in 1..65535. For example https with https_port
        // "8443" uses 8443.
        val port = firstNonBlank(
            serverInfo.optString(if (protocol == "https") "https_port" else "port"),
            serverInfo.optString("server_port")
        ).toIntOrNull()?.takeIf { it in 1..65535 } ?: parsed?.port?.takeIf { it in 1..65535 } ?: fallback?.port?.takeIf { it in 1..65535 }
        val suffix = if (port == null || (protocol == "http" && port == 80) || (protocol == "https" && port == 443)) "" else ":$port"
        val path = fallback?.path.orEmpty().trimStart('/').let { if (rawUrl.isBlank()) it else "" }
        return XtreamUrls.normalizeBaseUrl(buildString {
            append(protocol).append("://").append(host).append(suffix)
            if (path.isNotBlank()) append('/').append(path)
        })
    }

    /**
     * Decides whether a catalog response actually holds content: a non-empty top-level array, or
     * an object with a non-empty array under one of the data keys. A byte-order mark is stripped
     * first, and any parse error counts as no data.
     */
    private fun bodyHasData(body: String): Boolean {
        val clean = body.removePrefix("\uFEFF").trim()
        val dataKeys = setOf(
            "data", "results", "items", "records", "payload", "categories",
            "live_categories", "vod_categories", "series_categories",
            "live_streams", "vod_streams", "streams", "channels",
            "movies", "films", "series", "shows"
        )
        return try {
            when {
                // "[]" counts as empty, while "[{}]" counts as data because only the length is
                // checked.
                clean.startsWith("[") -> JSONArray(clean).length() > 0
                clean.startsWith("{") -> hasDataNode(dataKeys, JSONObject(clean), 0)
                else -> false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Searches at most five levels deep. Under a data key it accepts a non-empty array or a string
     * holding one, and it descends into every nested object whatever its key. For example
     * {"categories":[{"id":1}]} is true, while {"categories":[]} and {"other":[1]} are false.
     */
    private fun hasDataNode(keys: Set<String>, node: Any?, depth: Int): Boolean {
        if (depth > 5 || node == null || node == JSONObject.NULL) return false
        when (node) {
            is JSONObject -> {
                val iterator = node.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = node.opt(key)
                    val normalized = key.lowercase(Locale.US)
                    // A value under a data key counts only if it is itself a non-empty array, a
                    // string array, or an object that contains one deeper down.
                    if (normalized in keys && hasDataNode(keys, value, depth + 1)) return true
                    if (value is JSONObject && hasDataNode(keys, value, depth + 1)) return true
                }
            }
            is JSONArray -> if (node.length() > 0) return true
            is String -> {
                val clean = node.removePrefix("\uFEFF").trim()
                // Handles APIs that return the list as a JSON string; text that fails to parse
                // counts as empty.
                if (clean.startsWith("[")) return runCatching { JSONArray(clean).length() > 0 }.getOrDefault(false)
            }
        }
        return false
    }

    // Reenvia o login do teste com atraso crescente enquanto restarem tentativas.
    internal fun retryTrialLogin(): Boolean {
        // Resends only while retries remain and both fields still hold text, returning false
        // otherwise so the caller can show its own error. The delays below run 1.6 s, 2.4 s, 3.4 s
        // and 4.6 s for attempts 1 to 4.
        if (!retryPending || retryCount <= 0 || finished || isFinishing || isDestroyed) return false
        val user = try {
            inputUser.text?.toString()?.trim() ?: ""
        } catch (_: Exception) {
            ""
        }
        val pass = try {
            inputPass.text?.toString()?.trim() ?: ""
        } catch (_: Exception) {
            ""
        }
        if (user.isBlank() || pass.isBlank()) return false

        // After four calls retryCount reaches 0, and the next call returns false at the guard
        // above.
        retryCount--
        loginInProgress = false
        pollingActive = false
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = false
        btnEntrarSemLogin.isEnabled = false
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        // retryCount 3 after the decrement gives attempt 1 (1600 ms); retryCount 0 gives attempt 4
        // (4600 ms).
        val attempt = 4 - retryCount
        textStatus.text = "Teste criado. Sincronizando acesso..."

        val delayMs = when (attempt) {
            1 -> 1600L
            2 -> 2400L
            3 -> 3400L
            else -> 4600L
        }
        // retryPending is checked again when the delay ends, so a completeLogin in the meantime
        // stops this click.
        postDelayedAction(delayMs) {
            if (retryPending && !finished && !loginInProgress && !isFinishing && !isDestroyed) {
                try {
                    val currentUser = inputUser.text?.toString()?.trim()
                    // Refills only fields that became empty during the wait, restoring the values
                    // captured before the delay.
                    if (currentUser.isNullOrBlank()) inputUser.setText(user)
                    val currentPass = inputPass.text?.toString()?.trim()
                    if (currentPass.isNullOrBlank()) inputPass.setText(pass)
                } catch (_: Exception) { }
                btnLogin.performClick()
            }
        }
        return true
    }

    /**
     * Depth-first search for the first nested object whose key (case-insensitive) is in keys,
     * following key iteration order, nested objects and objects inside arrays, up to depth 5. A
     * matching key whose value is not an object is skipped.
     */
    private fun findObjectByKeys(node: JSONObject, keys: Set<String>, depth: Int = 0): JSONObject? {
        if (depth > 5) return null
        val iterator = node.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = node.opt(key)
            if (key.lowercase(Locale.US) in keys && value is JSONObject) return value
            // Descending before checking later keys means a match deep inside an earlier key beats
            // a shallow match in a later key.
            if (value is JSONObject) findObjectByKeys(value, keys, depth + 1)?.let { return it }
            if (value is JSONArray) {
                for (index in 0 until value.length()) {
                    value.optJSONObject(index)?.let { child ->
                        findObjectByKeys(child, keys, depth + 1)?.let { return it }
                    }
                }
            }
        }
        return null
    }

    /**
     * Accepts a player API response only if auth is truthy and status is blank or an allowed
     * value. The user block falls back to the whole response and the server block to an empty
     * object. For example {"user_info":{"auth":1,"status":"Active"}} passes, and
     * {"user_info":{"auth":0}} returns null.
     */
    private fun pairFromJson(json: JSONObject): Pair<JSONObject, JSONObject>? {
        val userInfo = findObjectByKeys(
            json,
            setOf("user_info", "userinfo", "user", "account", "cliente", "usuario")
        ) ?: json
        val serverInfo = findObjectByKeys(
            json,
            setOf("server_info", "serverinfo", "server", "portal")
        ) ?: JSONObject()

        // auth is looked up in the user block and the root, then "authenticated" in both, taking
        // the first non-blank value.
        val auth = firstNonBlank(
            asText(userInfo.opt("auth")),
            asText(json.opt("auth")),
            asText(userInfo.opt("authenticated")),
            asText(json.opt("authenticated"))
        ).lowercase(Locale.US)
        val status = firstNonBlank(
            asText(userInfo.opt("status")),
            asText(json.opt("status")),
            asText(userInfo.opt("account_status"))
        ).lowercase(Locale.US)
        val authenticated = auth in setOf("1", "true", "yes", "ok", "active", "authorized", "authenticated")
        // A missing status is allowed, so only a present status outside the list, e.g. "expired",
        // rejects an authenticated user.
        val validStatus = status.isBlank() || status in setOf("active", "enabled", "ok", "success", "trial")

        return if (authenticated && validStatus) userInfo to serverInfo else null
    }

    /**
     * Maps null and JSONObject.NULL to "" so they never read as the text "null".
     */
    private fun asText(value: Any?): String =
        if (value == null || value == JSONObject.NULL) "" else value.toString().trim()

    /**
     * Gives the login and trial buttons a rounded accent background with a translucent white
     * border and matching text and icon tint. The enter-without-login button is hidden and emptied
     * here.
     */
    private fun styleButtons() {
        val accent = AccentTheme.INSTANCE.accentColor(this)
        val stroke = Color.argb(82, 255, 255, 255)
        val textColor = AccentTheme.INSTANCE.textOnAccentColor(this)
        listOf(btnLogin, btnTestarGratis).forEach { button ->
            runCatching { button.backgroundTintList = null }
            button.background = AccentTheme.INSTANCE.makeRoundedDrawable(
                this,
                accent,
                stroke,
                28,
                1
            )
            button.setTextColor(textColor)
            runCatching { button.compoundDrawableTintList = ColorStateList.valueOf(textColor) }
            button.isAllCaps = false
        }
        // Other methods still toggle its isEnabled, but the button stays hidden because nothing
        // makes it visible again.
        btnEntrarSemLogin.visibility = View.GONE
        btnEntrarSemLogin.isEnabled = false
        btnEntrarSemLogin.text = ""
    }

    /**
     * Plain GET with a fixed User-Agent, used for every probe in probeDns.
     */
    private fun probeRequest(url: String): Request =
        Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", "Mozilla/5.0 (Android TV)")
            .build()

    // Tenta autenticar no host; depois testa o servidor informado pela API e as ações de catálogo.
    private fun probeDns(host: String, username: String, password: String): LoginProbe? {
        // Stage one requests the base URL with no action and returns if the JSON authenticates;
        // otherwise it records any server URL the response reports. Stage two, for each candidate,
        // retries that check on other hosts and then tries four catalog actions, accepting any
        // that returns data. Failures are swallowed so the next step runs.
        val connection = XtreamUrls.parseConnection(host, username, password)
        // The base URL is always the first candidate; a server URL reported by the API is added
        // after it.
        val candidates = linkedSetOf(connection.baseUrl)

        try {
            val playerUrl = UrlQueryParser.INSTANCE.buildUrlWithParams(
                connection.baseUrl,
                connection.username,
                connection.password,
                null,
                emptyMap<String, String>()
            )
            httpClient.newCall(probeRequest(playerUrl)).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    if (body.trim().startsWith("{")) {
                        val root = JSONObject(body.removePrefix("\uFEFF"))
                        // The non-local return exits probeDns straight from inside use, after the
                        // response has been closed.
                        pairFromJson(root)?.let { pair ->
                            return LoginProbe(connection.baseUrl, pair.first, pair.second)
                        }
                        // Only reached when the response did not authenticate, so a server that
                        // points to a different host still gets probed there.
                        extractServerUrl(root, connection.baseUrl).takeIf { it.isNotBlank() }?.let(candidates::add)
                    }
                }
            }
        } catch (_: Exception) { }

        // Iterates over a snapshot; the base URL skips the repeated account check below, since
        // stage one already did it, and goes straight to the catalog actions.
        candidates.toList().forEach { candidate ->
            if (!XtreamUrls.isSameHost(candidate, connection.baseUrl)) {
                try {
                    val playerUrl = UrlQueryParser.INSTANCE.buildUrlWithParams(
                        candidate,
                        connection.username,
                        connection.password,
                        null,
                        emptyMap<String, String>()
                    )
                    httpClient.newCall(probeRequest(playerUrl)).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (response.isSuccessful && body.trim().startsWith("{")) {
                            val root = JSONObject(body.removePrefix("\uFEFF"))
                            pairFromJson(root)?.let { pair ->
                                return LoginProbe(candidate, pair.first, pair.second)
                            }
                        }
                    }
                } catch (_: Exception) { }
            }

            // The first action that returns content ends the probe, so the later actions are
            // requested only when earlier ones fail or are empty.
            val actions = listOf("get_live_categories", "get_vod_categories", "get_series_categories", "get_live_streams")
            actions.forEach { action ->
                try {
                    val playerUrl = UrlQueryParser.INSTANCE.buildUrlWithParams(
                        candidate,
                        connection.username,
                        connection.password,
                        action,
                        emptyMap<String, String>()
                    )
                    httpClient.newCall(probeRequest(playerUrl)).execute().use { response ->
                        if (!response.isSuccessful) return@use
                        val body = response.body?.string().orEmpty()
                        if (bodyHasData(body)) {
                            // A catalog hit has no user data, so a minimal user info with auth 1
                            // and status "Active" is made up and the server info is left empty.
                            return LoginProbe(
                                candidate,
                                JSONObject().put("auth", 1).put("status", "Active"),
                                JSONObject()
                            )
                        }
                    }
                } catch (_: Exception) { }
            }
        }

        // Null means no candidate authenticated or returned catalog data.
        return null
    }

    /**
     * Sizes the login card, padding and logo from the screen size in dp, using the configuration
     * values and falling back to pixel size divided by density.
     */
    private fun applyResponsiveLayout() {
        val density = resources.displayMetrics.density.coerceAtLeast(1f)
        val configuration = resources.configuration
        val screenWidthDp = configuration.screenWidthDp
            .takeIf { it > 0 }
            ?: (resources.displayMetrics.widthPixels / density).toInt()
        val screenHeightDp = configuration.screenHeightDp
            .takeIf { it > 0 }
            ?: (resources.displayMetrics.heightPixels / density).toInt()

        val card = findViewById<View>(R.id.loginCard)
        val root = findViewById<LinearLayout>(R.id.loginContainer)
        val logo = findViewById<ImageView>(R.id.imgLogo)
        // Narrow screens subtract 32 dp of margin and clamp the result, e.g. 360 dp gives 328 dp
        // and 300 dp gives 288 dp; at density 2 a 328 dp card is 656 px wide.
        val cardWidthDp = when {
            screenWidthDp >= 1200 -> 520
            screenWidthDp >= 600 -> 480
            else -> (screenWidthDp - 32).coerceIn(288, 460)
        }
        card.layoutParams = card.layoutParams.apply { width = (cardWidthDp * density).toInt() }

        val horizontalPaddingDp = when {
            screenWidthDp >= 840 -> 32
            screenWidthDp >= 480 -> 24
            else -> 16
        }
        // Below 620 dp of height the container drops its full-screen minimum height and uses
        // smaller top and bottom padding so the card fits.
        val compactHeight = screenHeightDp < 620
        root.minimumHeight = if (compactHeight) 0 else (screenHeightDp * density).toInt()
        root.setPadding(
            (horizontalPaddingDp * density).toInt(),
            ((if (compactHeight) 14 else 30) * density).toInt(),
            (horizontalPaddingDp * density).toInt(),
            ((if (compactHeight) 28 else 72) * density).toInt()
        )

        // On short screens the logo is shrunk to 150 by 78 dp; otherwise its layout size is left
        // as is.
        if (compactHeight) {
            logo.layoutParams = logo.layoutParams.apply {
                width = (150 * density).toInt()
                height = (78 * density).toInt()
            }
        }
    }

    /**
     * Safe to call before initViews because the isInitialized check skips it until the views
     * exist.
     */
    internal fun refreshWhatsAppButton() {
        if (::btnWhatsApp.isInitialized) showWhatsAppButton()
    }

    /**
     * Always makes the button visible and clickable; opening the support contact is left to
     * openWhatsApp.
     */
    private fun showWhatsAppButton() {
        if (!::btnWhatsApp.isInitialized) return
        btnWhatsApp.visibility = View.VISIBLE
        btnWhatsApp.isEnabled = true
        btnWhatsApp.alpha = 1f
        btnWhatsApp.setOnClickListener { openWhatsApp() }
    }

    /**
     * Runs MacLookupTask on its own thread with the normalized MAC; a MAC that normalizes to blank
     * is not looked up.
     */
    private fun startMacLookup(mac: String) {
        val normalized = DeviceMacId.normalizeMac(mac)
        if (normalized.isBlank()) return
        thread(block = MacLookupTask(normalized, this))
    }

    /**
     * One step of the polling loop. The guards drop the call when polling stopped, a lookup is
     * already running, or a login began; otherwise the lookup runs on a thread and the result is
     * handed back to the UI thread.
     */
    private fun pollPanel(mac: String, fromStart: Boolean) {
        if (!polling || pollingFlag || finished || loginInProgress || isFinishing || isDestroyed) return
        // Both flags are set before the thread starts, so a second call arriving before the result
        // is rejected.
        pollingFlag = true
        pollingActive = true
        if (fromStart) textStatus.text = "Verificando acesso no painel..."

        thread(name = "login-panel-poll") {
            try {
                val result = MacPanelClient.INSTANCE.lookup(this, mac)
                runOnUiThread { handlePollResult(result, mac) }
            } catch (_: Exception) {
                runOnUiThread { onPollError(mac) }
            }
        }
    }

    /**
     * Maps a panel lookup to retry, block or login. The order matters: status "inactive" retries
     * even if the result is also blocked, maintenance shows the block screen, expired and inactive
     * blocks stop polling with an error, and only status "ok" with DNS, user and password logs in.
     * Everything else retries with a message.
     */
    private fun handlePollResult(result: MacPanelClient.LookupResult?, mac: String) {
        pollingFlag = false
        pollingActive = false
        if (!polling || finished || loginInProgress || isFinishing || isDestroyed) return

        if (result == null) {
            scheduleRetry(mac, "Consultando /users.php novamente...")
            return
        }

        // Checked before the block reasons, so an inactive account keeps polling instead of
        // showing a block message.
        if (result.status == "inactive") {
            scheduleRetry(mac, "Conta inativa no painel. Verificando novamente...")
            return
        }

        // Maintenance uses the server's block_message when non-blank and polling stops for good.
        if (result.isBlocked && result.blockReason == "maintenance") {
            cancelPendingRunnable()
            val message = result.raw?.optString("block_message")?.takeIf { it.isNotBlank() } ?: "Aplicativo em manutenção"
            MacPanelClient.INSTANCE.showBlockScreen(this, message, result.raw)
            return
        }

        if (result.isBlocked && result.blockReason == "expired") {
            cancelPendingRunnable()
            showErrorStatus("Conta vencida. Fale com seu revendedor.")
            return
        }

        // Trailing slashes are trimmed from the DNS, and all three values are trimmed, before they
        // are used as credentials.
        val dns = result.dns.trim().trimEnd('/')
        val userName = result.username.trim()
        val pass = result.password.trim()
        val hasCredentials = dns.isNotBlank() && userName.isNotBlank() && pass.isNotBlank()

        if (result.isBlocked && result.blockReason == "inactive") {
            cancelPendingRunnable()
            showErrorStatus("Acesso bloqueado no painel.")
            return
        }

        // A mobile block still waits for credentials; once they exist, the result can reach the
        // login branch below if its status is "ok".
        if (result.isBlocked && result.blockReason == "mobile_blocked" && !hasCredentials) {
            scheduleRetry(mac, "Aguardando DNS, usuário e senha no painel...")
            return
        }

        if (result.status == "ok" && hasCredentials) {
            cancelPendingRunnable()
            textStatus.text = "Acesso encontrado no painel. Entrando..."
            runCatching { inputUser.setText(userName) }
            runCatching { inputPass.setText(pass) }
            // Panel credentials skip server probing and go straight to completeLogin; an empty
            // panel DNS list falls back to the single DNS.
            completeLogin(
                mac = mac,
                dns = dns,
                username = userName,
                password = pass,
                dnsList = if (result.dnsList.isNotEmpty()) result.dnsList as List<String> else listOf(dns),
                vencimento = result.vencimento,
                nome = result.nome,
                whatsapp = result.whatsapp,
                fromPanel = true,
                revendedorId = result.revendedorId,
                logoUrl = result.logoUrl,
                sessionToken = result.sessionToken
            )
            return
        }

        // Picks the status text for the next retry; unknown statuses get the generic waiting
        // message.
        val message = when {
            result.isLogout || result.status == "not_registered" ->
                "MAC enviado ao painel. Preencha em /users.php para liberar."
            result.status == "waiting" ->
                "Aguardando DNS, usuário e senha no painel..."
            result.status == "invalid" ->
                "Dados do painel ainda inválidos. Corrija em /users.php."
            else ->
                "Aguardando liberação no painel..."
        }
        scheduleRetry(mac, message)
    }

    /**
     * A failed lookup is retried like an empty one, unless polling stopped or a login began in the
     * meantime.
     */
    private fun onPollError(mac: String) {
        pollingFlag = false
        pollingActive = false
        if (!polling || finished || loginInProgress || isFinishing || isDestroyed) return
        scheduleRetry(mac, "Erro ao consultar painel. Tentando novamente...")
    }

    /**
     * Collects every DNS-like value in the response, normalized and without duplicates, in the
     * order they were found.
     */
    internal fun extractDnsList(root: JSONObject): List<String> {
        val dns = linkedSetOf<String>()
        collectDnsFromJson(
            keys = setOf(
                "dns", "dns_list", "dns_selected", "dns_salva", "dns_url",
                "base_url", "server_url", "server", "host", "hostname", "domain", "url", "portal", "portal_url"
            ),
            out = dns,
            node = root,
            depth = 0
        )
        return dns.toList()
    }

    private fun addDnsEntries(out: MutableSet<String>, raw: String?) {
        val text = raw?.trim().orEmpty()
        if (text.isBlank() || text.equals("null", true)) return

        // If the text starts with "[" but does not parse as JSON, it falls through and is split
        // like plain text.
        if (text.startsWith("[")) {
            try {
                val array = JSONArray(text)
                for (index in 0 until array.length()) {
                    addDnsEntries(out, array.optString(index))
                }
                return
            } catch (_: Exception) { }
        }

        // Set semantics in out drop an entry that normalizes to one already collected.
        text.split(',', ';', '\n')
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { entry ->
                val normalized = XtreamUrls.normalizeBaseUrl(entry)
                if (normalized.isNotBlank()) out.add(normalized)
            }
    }

    /**
     * Walks objects and arrays up to depth 5. Values under matching keys are added or descended
     * into, objects under other keys are searched, and any string met inside an array is added
     * whatever key holds that array.
     */
    private fun collectDnsFromJson(keys: Set<String>, out: MutableSet<String>, node: Any?, depth: Int) {
        if (depth > 5 || node == null || node == JSONObject.NULL) return

        when (node) {
            is JSONObject -> {
                val iterator = node.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = node.opt(key)
                    val normalizedKey = key.lowercase(Locale.US)
                    // Keys match case-insensitively, e.g. "DNS_URL" matches "dns_url".
                    if (normalizedKey in keys) {
                        if (value is JSONArray || value is JSONObject) {
                            collectDnsFromJson(keys, out, value, depth + 1)
                        } else {
                            addDnsEntries(out, value?.toString())
                        }
                    } else if (value is JSONObject || value is JSONArray) {
                        collectDnsFromJson(keys, out, value, depth + 1)
                    }
                }
            }
            is JSONArray -> {
                // Array elements go one level deeper, so strings in arrays reach addDnsEntries
                // through the String branch.
                for (index in 0 until node.length()) {
                    collectDnsFromJson(keys, out, node.opt(index), depth + 1)
                }
            }
            is String -> addDnsEntries(out, node)
        }
    }

    /**
     * Shows a final error and re-enables every control; pollingActive is cleared even when the
     * guard then skips the UI update.
     */
    private fun showErrorStatus(message: String) {
        pollingActive = false
        if (finished || loginInProgress || isFinishing || isDestroyed) return
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = true
        btnEntrarSemLogin.isEnabled = true
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        textStatus.text = message
    }

    /**
     * Returns the first non-empty object among the arguments; arrays are scanned for their first
     * non-empty object element. For example [{}, {"a":1}] yields {"a":1}. When nothing matches it
     * returns a new empty object, so callers can read fields without null checks.
     */
    private fun firstNonEmptyObject(vararg values: Any?): JSONObject {
        values.forEach { value ->
            when (value) {
                is JSONObject -> if (value.length() > 0) return value
                is JSONArray -> for (index in 0 until value.length()) {
                    val item = value.optJSONObject(index)
                    if (item != null && item.length() > 0) return item
                }
            }
        }
        return JSONObject()
    }

    /**
     * Returns the first argument that is non-blank after trimming, already trimmed, or "" if none
     * is.
     */
    private fun firstNonBlank(vararg values: String?): String {
        values.forEach { value ->
            val clean = value?.trim().orEmpty()
            if (clean.isNotBlank()) return clean
        }
        return ""
    }

    /**
     * Starts one automatic trial, only when it is allowed, available, not yet attempted, not
     * blocked by an earlier failure, and no login or panel lookup is running.
     */
    internal fun maybeAutoTrial() {
        if (finished || loginInProgress || pollingActive || !trialAvailable || !autoTrialAllowed || autoTestStarted || autoLoginPending) return
        // Latched before the request, so a failure does not make this method try again.
        autoTestStarted = true
        // The automatic request uses a device label as the name and an 11-digit string built from
        // the MAC as the whatsapp field.
        requestTrial(
            name = buildDeviceLabel(),
            whatsapp = getDigitsOnlyMac(),
            autoMode = true
        )
    }

    /**
     * Posts the MAC, device type, name and WhatsApp number to the trial URL. It pulls a username
     * and password from several possible response shapes and hands them to
     * fillCredentialsAndLogin. Every failure re-enables the controls and, in auto mode, blocks
     * further automatic trials.
     */
    private fun requestTrial(name: String, whatsapp: String, autoMode: Boolean) {
        // Starting a trial stops panel polling; nothing here restarts it.
        cancelPendingRunnable()
        if (loginInProgress) return
        // Automatic mode skips this check; maybeAutoTrial already required trialAvailable.
        if (!trialAvailable && !autoMode) {
            textStatus.text = "Teste indisponível no momento"
            return
        }
        loginInProgress = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        btnEntrarSemLogin.isEnabled = false
        textStatus.text = if (autoMode) "Ativando teste automaticamente..." else "Gerando teste gratuito..."
        val mac = getDeviceMac().lowercase(Locale.US)

        // The failure helpers run on the UI thread and share this flag setter so every auto-mode
        // failure is handled the same way.
        fun markAutoPendingIfNeeded() {
            if (autoMode) autoLoginPending = true
        }

        // "blocked" and unknown statuses prefer the server's message; the other known statuses use
        // fixed texts.
        fun onTrialFailure(status: String?, json: JSONObject) {
            markAutoPendingIfNeeded()
            enableLoginControls()
            val message = when (status) {
                "expired" -> "Teste retornou vencido. Fale com seu revendedor."
                "blocked" -> json.optString("message").ifBlank { "Este aparelho já gerou teste grátis." }
                "disabled" -> "Teste indisponível no momento"
                "invalid" -> "Teste gerado, mas não validou no servidor."
                else -> json.optString("message").ifBlank { "Erro ao gerar teste" }
            }
            textStatus.text = message
        }

        fun onTrialNoCredentials() {
            markAutoPendingIfNeeded()
            enableLoginControls()
            textStatus.text = "Teste gerado, mas não retornou usuário e senha."
        }

        fun onTrialConnectionError() {
            markAutoPendingIfNeeded()
            enableLoginControls()
            textStatus.text = "Erro de conexão"
        }

        thread {
            try {
                val formBody = FormBody.Builder()
                    .add("mac", mac)
                    .add("device_type", TvDeviceDetector.getDeviceTypeName(this@LoginActivity))
                    .add("nome", name)
                    .add("whatsapp", whatsapp)
                    .build()
                // A null body becomes "{}", which fails isSuccessResponse and reaches the generic
                // failure message.
                val response = httpClient.newCall(Request.Builder().url(getServerKey()).post(formBody).build()).execute()
                val json = JSONObject(response.body?.string() ?: "{}")
                response.close()

                val status = json.optString("status")
                // isSuccessResponse, not only the status field, decides success, so a 2xx code
                // with any status continues.
                if (!isSuccessResponse(json)) {
                    runOnUiThread { onTrialFailure(status, json) }
                    return@thread
                }

                // Credentials may sit under dados, data or result, or at the root; the whole
                // response is the last fallback.
                val dados = firstNonEmptyObject(json.opt("dados"), json.opt("data"), json.opt("result"), json)
                val credenciais = firstNonEmptyObject(
                    dados.opt("credenciais"), dados.opt("credentials"),
                    json.opt("credenciais"), json.opt("credentials")
                )

                // Search order: the data object, then the credentials object, then the root, each
                // trying username, usuario, user and login.
                val username = firstNonBlank(
                    dados.optString("username"), dados.optString("usuario"),
                    dados.optString("user"), dados.optString("login"),
                    credenciais.optString("username"), credenciais.optString("usuario"),
                    credenciais.optString("user"), credenciais.optString("login"),
                    json.optString("username"), json.optString("usuario"),
                    json.optString("user"), json.optString("login")
                )
                val password = firstNonBlank(
                    dados.optString("senha"), dados.optString("password"), dados.optString("pass"),
                    credenciais.optString("senha"), credenciais.optString("password"), credenciais.optString("pass"),
                    json.optString("senha"), json.optString("password"), json.optString("pass")
                )

                // A success without both values is reported separately from a failed request.
                if (username.isBlank() || password.isBlank()) {
                    runOnUiThread { onTrialNoCredentials() }
                    return@thread
                }
                // Validation continues on the UI thread through fillCredentialsAndLogin, which
                // keeps loginInProgress false so its delayed click can proceed.
                runOnUiThread { fillCredentialsAndLogin(username, password, autoMode) }
            } catch (e: Exception) {
                runOnUiThread { onTrialConnectionError() }
            }
        }
    }

    /**
     * Requests a pairing code for the normalized MAC on a worker thread and shows the outcome on
     * the UI thread.
     */
    private fun createPairingCode() {
        val mac = DeviceMacId.normalizeMac(getDeviceMac())
        if (mac.isBlank()) {
            textStatus.text = "Não foi possível identificar o MAC"
            return
        }

        textStatus.text = "Gerando código para o revendedor..."
        thread(name = "pairing-create") {
            val result = PairingClient.INSTANCE.createPairing(applicationContext, mac)
            runOnUiThread { showPairingResult(result, mac) }
        }
    }

    /**
     * Shows the code in a dialog only when status is "ok" and the code has exactly 4 characters.
     * Otherwise it shows the server message, a default text when that message is blank, or a
     * connection error when there is no result at all.
     */
    private fun showPairingResult(result: PairingClient.Pairing?, mac: String) {
        if (result == null || result.status != "ok" || result.code.length != 4) {
            textStatus.text = result?.message?.let { it.ifBlank { "Não foi possível gerar o código" } }
                ?: "Falha de conexão com o painel"
            return
        }

        val codeView = TextView(this).apply {
            text = result.code
            textSize = 38f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            typeface = Typeface.MONOSPACE
            setPadding(20, 28, 20, 28)
            setBackgroundColor(Color.rgb(18, 18, 18))
        }

        // A dialog-local handler, separate from the activity's, so removing the pairing poll never
        // touches the panel poll.
        val handler = Handler(Looper.getMainLooper())
        val dialog = AlertDialog.Builder(this)
            .setTitle("Código do revendedor")
            .setMessage("Envie este código ao seu revendedor. Ele é válido por 10 minutos.")
            .setView(codeView)
            .setNegativeButton("Fechar", null)
            .create()

        // The runnable receives the dialog, activity, MAC, pairing result and handler.
        val poll: Runnable = PairingPollRunnable(dialog, this, mac, result, handler)

        // The first poll is posted 2 s after the dialog appears, and closing the dialog removes
        // any queued poll.
        dialog.setOnShowListener { handler.postDelayed(poll, 2000L) }
        dialog.setOnDismissListener { handler.removeCallbacks(poll) }
        dialog.show()
    }

    /**
     * Idempotent: the first call sets finished, opens SplashActivity and finishes this screen, and
     * later calls return at once.
     */
    private fun startMainActivity() {
        if (finished) return
        finished = true
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

    /**
     * Falls back to "-" when the version name is null or the package lookup fails.
     */
    private fun getAppVersion(): String =
        try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "-"
        } catch (_: Exception) { "-" }

    /**
     * Opens supportContact directly if it is an http, https or whatsapp URL, or through wa.me if
     * it has 10 to 15 digits. For example "+55 (11) 91234-5678" becomes wa.me/5511912345678. Other
     * values, or a failed launch, fall back to showSupportError.
     */
    private fun openWhatsApp() {
        val target = supportContact.trim()
        val uri = when {
            target.startsWith("https://", true) || target.startsWith("http://", true) || target.startsWith("whatsapp://", true) -> target
            // Only digits are counted and sent, so spaces, dashes and parentheses in the number
            // are ignored.
            target.filter { it.isDigit() }.let { it.length in 10..15 } -> "https://wa.me/${target.filter { it.isDigit() }}"
            else -> ""
        }
        if (uri.isNotBlank()) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                return
            } catch (_: Exception) {
                textStatus.text = "Não foi possível abrir o WhatsApp"
            }
        }
        // Also reached after a launch exception, so the error text is quickly replaced by the
        // support lookup's outcome.
        showSupportError()
    }

    /**
     * Picks the device identifier in three steps: DeviceMacId's value, then the first network
     * interface with a 6-byte hardware address, then ANDROID_ID reshaped into colon-separated
     * pairs. The two literal addresses checked here are rejected at each hardware step.
     */
    private fun getDeviceMac(): String {
        val deviceId = try { DeviceMacId.getDeviceId(this) } catch (_: Exception) { "" }
        if (deviceId.isNotBlank() && deviceId != "00:00:00:00:00:00" && deviceId != "02:00:00:00:00:00") return deviceId
        try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            val nets = if (interfaces != null) Collections.list(interfaces) else emptyList<java.net.NetworkInterface>()
            for (nif in nets) {
                val mac = try { nif.hardwareAddress } catch (_: Exception) { null } ?: continue
                // Addresses that are not 6 bytes, or that are all zero, are skipped.
                if (mac.size != 6 || mac.all { it == 0.toByte() }) continue
                val str = mac.joinToString(":") { HexByteFormatter.instance.toHex(it) }
                if (str != "02:00:00:00:00:00" && str != "00:00:00:00:00:00") return str
            }
        } catch (_: Exception) { }
        // For example an id "abcdef0123456789" becomes "ABCDEF0123456789", and its first 12
        // characters give "AB:CD:EF:01:23:45".
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty().replace(":", "").trim().uppercase(Locale.US)
        // An id shorter than 12 characters is returned uppercased but without colons.
        return if (androidId.length >= 12) androidId.take(12).chunked(2).joinToString(":") else androidId
    }

    /**
     * Returns the panel auth endpoint from PanelApi.
     */
    internal fun getUserAgentKey(): String = PanelApi.getAuthEndpoint()
    /**
     * The trial request URL used by requestTrial.
     */
    private fun getServerKey(): String = PanelApi.getTestUrl()

    /**
     * Starts the panel polling loop once: it sets polling, resets the retry counter, enables every
     * control so the user can still log in manually, and runs the first poll immediately.
     */
    internal fun startPanelPolling(mac: String) {
        val normalized = DeviceMacId.normalizeMac(mac)
        if (normalized.isBlank() || finished || loginInProgress || isFinishing || isDestroyed) return
        // Repeated calls while polling is on do nothing, so only one loop runs.
        if (polling) return
        polling = true
        statusRepeatCount = 0
        pollingActive = true
        textStatus.text = "Verificando acesso no painel..."
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = true
        btnEntrarSemLogin.isEnabled = true
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        pollPanel(normalized, true)
    }

    /**
     * Clears both progress flags and enables every input and button; used after any failed trial.
     */
    internal fun enableLoginControls() {
        loginInProgress = false
        pollingActive = false
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = true
        btnEntrarSemLogin.isEnabled = true
        inputUser.isEnabled = true
        inputPass.isEnabled = true
    }

    /**
     * Uses a new main-thread handler, so these posts are not removed by cancelPendingRunnable or
     * onDestroy; each action re-checks finished and the activity state instead.
     */
    private fun postDelayedAction(delayMs: Long, action: () -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({ action() }, delayMs)
    }

    /**
     * 32 lowercase hex characters, two per digest byte; an exception gives "".
     */
    private fun md5Hex(value: String): String = try {
        val digest = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        buildString { digest.forEach { b -> append("%02x".format(b)) } }
    } catch (_: Exception) { "" }

    internal fun mergeUrlLists(vararg values: List<String>): List<String> {
        val seen = LinkedHashSet<String>()
        values.forEach { list -> list.forEach { item ->
            val clean = XtreamUrls.normalizeBaseUrl(item)
            if (clean.isNotBlank()) seen.add(clean)
        }}
        return seen.toList()
    }

    /**
     * Builds the screen and then chooses the start path: a load error clears the stored session
     * and shows the error, a restorable session goes straight to the splash screen, and otherwise
     * MAC lookup and panel polling start and the click handlers are attached.
     */
    private fun initViews() {
        if (isFinishing || isDestroyed) return
        setContentView(R.layout.activity_login)

        val background = findViewById<ImageView>(R.id.imgBackground)
        val mainLogo = findViewById<ImageView>(R.id.imgLogo)
        val rootView = findViewById<View>(android.R.id.content)
        // The content starts transparent and fades in over 150 ms once styling and layout are
        // applied.
        rootView.alpha = 0f
        background.setBackgroundColor(Color.BLACK)
        ImageLoader2.instance.loadResource(this, background, DrawableIds.placeholder)
        ImageLoader2.instance.loadIcon(this, mainLogo, BrandingStore.INSTANCE.getBrandedUrl(this, PanelApi.ImageUrls.getLogoUrl()), 170)
        AccentTheme.styleScreen(this, rootView, null)
        inputUser = findViewById(R.id.inputUser)
        inputPass = findViewById(R.id.inputPass)
        btnLogin = findViewById(R.id.btnLogin)
        btnTestarGratis = findViewById(R.id.btnTestarGratis)
        btnEntrarSemLogin = findViewById(R.id.btnEntrarSemLogin)
        btnWhatsApp = findViewById(R.id.btnWhatsApp)
        textStatus = findViewById(R.id.textStatus)
        txtVersao = findViewById(R.id.txtVersao)
        txtMacFooter = findViewById(R.id.txtMacFooter)
        txtMacFooter2 = findViewById(R.id.txtMacFooter2)
        AccentTheme.styleScreen(
            this, rootView, null,
            btnLogin, btnTestarGratis, btnEntrarSemLogin
        )
        applyResponsiveLayout()
        styleButtons()
        showWhatsAppButton()
        rootView.animate().alpha(1f).setDuration(150).start()

        // The MAC used for polling and login is lowercase; the footer shows it uppercased.
        val mac = getDeviceMac().lowercase(Locale.US)
        txtMacFooter.text = "MAC:"
        txtMacFooter.setTextColor(Color.YELLOW)
        txtMacFooter2.text = mac.uppercase(Locale.US)
        txtMacFooter2.setTextColor(Color.YELLOW)
        txtVersao.text = "Versão: ${getAppVersion()}"

        // A load error wipes the user database and all "iptv" preferences, so restoreSession below
        // cannot reuse the failed session; the extra is removed so it is not handled twice.
        val loadError = intent.getStringExtra("load_error").orEmpty().trim()
        if (loadError.isNotBlank()) {
            try { UserDatabase(this).clearUser() } catch (_: Exception) { }
            try { getSharedPreferences("iptv", MODE_PRIVATE).edit().clear().apply() } catch (_: Exception) { }
            intent.removeExtra("load_error")
            textStatus.text = loadError
        }

        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputUser.windowToken, 0)

        // Restaurar sessão salva.
        if (loadError.isBlank() && restoreSession()) {
            // Returning here skips polling and listener setup, since startMainActivity finishes
            // this screen.
            textStatus.text = "Sessão encontrada. Preparando catálogo..."
            startMainActivity()
            return
        }

        // MAC lookup and panel polling both start on every fresh login screen, before any button
        // is pressed.
        startMacLookup(mac)
        startPanelPolling(mac)
        findViewById<View>(R.id.btnPairing).setOnClickListener { onPairingClicked() }

        // The login handler captures the MAC computed above instead of reading it again on each
        // click.
        btnLogin.setOnClickListener { onLoginClicked(mac) }
        btnTestarGratis.setOnClickListener { onTrialClicked() }
    }

    /**
     * Ignored during a login or after the hand-off.
     */
    private fun onPairingClicked() {
        if (loginInProgress || finished) return
        createPairingCode()
    }

    /**
     * Validates the typed credentials on a LoginTask thread. It first stops panel polling, so a
     * manual login and a panel result cannot both proceed; empty fields only show a prompt.
     */
    private fun onLoginClicked(mac: String) {
        if (finished || loginInProgress) return
        resetLoginState()

        val username = inputUser.text.toString().trim()
        val password = inputPass.text.toString().trim()
        if (username.isEmpty() || password.isEmpty()) {
            textStatus.text = "Informe usuario e senha"
            return
        }

        loginInProgress = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        btnEntrarSemLogin.isEnabled = false
        textStatus.text = "Validando acesso..."
        // loginInProgress stays true until the task's outcome clears it or the screen finishes.
        thread(block = LoginTask(this, username, password, mac))
    }

    /**
     * Shows the trial form dialog with a transparent window; the request starts only from its
     * confirm button.
     */
    private fun onTrialClicked() {
        if (finished || loginInProgress) return
        if (!trialAvailable) {
            textStatus.text = "Teste indisponível no momento"
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_trial_form, null)
        val inputName = dialogView.findViewById<EditText>(R.id.inputName)
        val inputWhatsApp = dialogView.findViewById<EditText>(R.id.inputWhatsApp)
        val btnGenerate = dialogView.findViewById<Button>(R.id.btnGenerate)
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        btnGenerate.setOnClickListener { onTrialDialogConfirm(inputName, inputWhatsApp, dialog) }
        dialog.show()
    }

    /**
     * Both fields must be non-empty after trimming; otherwise a toast is shown and the dialog
     * stays open.
     */
    private fun onTrialDialogConfirm(inputName: EditText, inputWhatsApp: EditText, dialog: AlertDialog) {
        val name = inputName.text.toString().trim()
        val whatsapp = inputWhatsApp.text.toString().trim()
        if (name.isEmpty() || whatsapp.isEmpty()) {
            Toast.makeText(this, "Preencha todos os campos", Toast.LENGTH_SHORT).show()
            return
        }
        dialog.dismiss()
        requestTrial(name, whatsapp, false)
    }

    /**
     * Queues the next panel poll 4 s later and shows the status, adding the attempt number from
     * the second time on, e.g. "Aguardando liberação no painel... (3)". Controls stay enabled
     * between polls, and the trial button follows trialAvailable.
     */
    private fun scheduleRetry(mac: String, baseStatus: String) {
        if (!polling || finished || loginInProgress || isFinishing || isDestroyed) return
        // statusRepeatCount keeps growing across different messages until polling starts again.
        statusRepeatCount++
        textStatus.text = if (statusRepeatCount > 1) "$baseStatus ($statusRepeatCount)" else baseStatus
        btnLogin.isEnabled = true
        btnTestarGratis.isEnabled = trialAvailable
        btnEntrarSemLogin.isEnabled = true
        inputUser.isEnabled = true
        inputPass.isEnabled = true

        // Removing the previous post first keeps at most one queued poll.
        pendingRunnable?.let { handler.removeCallbacks(it) }
        val runnable = Runnable { pollPanel(mac, false) }
        pendingRunnable = runnable
        handler.postDelayed(runnable, retryDelayMs)
    }

    /**
     * Device label plus the last four hex digits of the MAC, e.g. "...:3b:7c" gives "3B7C". With
     * no hex digits it uses "TV" or "CEL" depending on TvDeviceDetector.
     */
    private fun buildDeviceLabel(): String {
        val macId = getDeviceMac().replace(Regex("[^A-Fa-f0-9]"), "").takeLast(4).uppercase(Locale.US)
        return "${TvDeviceDetector.getDeviceLabel(this)} ${macId.ifBlank { if (TvDeviceDetector.isTvDevice(this)) "TV" else "CEL" }}"
    }

    /**
     * Keeps only decimal digits of the MAC, takes the last 11 and left-pads with zeros, e.g.
     * "a4:5e:60:12:3b:7c" gives digits "45601237" and then "00045601237".
     */
    private fun getDigitsOnlyMac(): String =
        getDeviceMac().filter { it.isDigit() }.takeLast(11).padStart(11, '0')

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back is ignored during a login or after the hand-off; otherwise a confirmation dialog
        // closes the whole task stack.
        if (finished || loginInProgress) return
        AlertDialog.Builder(this)
            .setTitle("Sair do aplicativo")
            .setMessage("Deseja realmente sair?")
            .setPositiveButton("Sim") { _, _ -> finishAffinity() }
            .setNegativeButton("Não", null)
            .setCancelable(true)
            .show()
    }

    /**
     * The black window background is set before the layout is inflated, and initViews keeps the
     * content transparent until its fade-in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before initViews, which reads PanelApi URLs for the logo image.
        PanelApi.initialize(this)
        // Fundo preto antes de inflar o layout.
        window.decorView.setBackgroundColor(Color.BLACK)
        initViews()
    }

    /**
     * Removes the queued panel poll and stops polling before the activity goes away; results still
     * in flight see polling false and return.
     */
    override fun onDestroy() {
        cancelPendingRunnable()
        super.onDestroy()
    }
}
