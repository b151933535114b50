/*
 * Routes the app after launch. A splash fades in, the update check calls back into checkSession,
 * and the user ends at home, login, a second splash or a blocking dialog. checkSession reads
 * credentials from the "iptv" preferences and goes straight home when a local license and the
 * cache flag both hold. Otherwise a daemon thread fetches a purchase key, validates it with a
 * signed form post, and posts the device id to a device-check endpoint that may log out or replace
 * credentials. A prefetch thread warms catalog caches meanwhile, and the volatile navigating flag
 * stops later routing calls from starting another screen.
 */
package com.vellenix.android;

import kotlin.collections.SetsKt;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;


import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class InitialSplashActivity extends Activity {

    private static final String TAG = "InitialSplash";
    /**
     * Used as the fade-in duration of the splash content, in milliseconds.
     */
    private static final int EXIT_FADE_MS = 150;
    /**
     * Longest time openHome, when called off the main thread, blocks waiting for the prefetch
     * thread; at 25 ms per poll that is about nine polls.
     */
    private static final long CLEANUP_WAIT_MS = 220L;
    private final String encodedPart1 = "68747470";
    private final String encodedPart2 = "733a2f2f";
    private final String encodedPart3 = "646174612E";
    private final String encodedPart4 = "74686566";
    private final String encodedPart5 = "756c6c2e";
    private final String encodedPart6 = "73697465";
    private final String encodedPart7 = "2f76616c";
    private final String encodedPart8 = "69646174";
    private final String encodedPart9 = "652e7068";
    private final String encodedPart10 = "70";
    private final String signatureSecret = "YOUR_SIGNATURE_SECRET";
    private final long splashTimeout = 180L;
    /**
     * Set by the first routing method to get past its check. openSplash, openHome, openLogin and
     * showBlockedDialog each return early once it is true, so a late callback cannot start another
     * screen.
     */
    private volatile boolean navigating = false;

    /**
     * Shared by the purchase-key, license and device-check calls, all made with blocking execute()
     * on background threads.
     */
    private final OkHttpClient httpClient = NetworkClient.INSTANCE.newClientBuilder().connectTimeout(6L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).build();

    /**
     * cleanupStarted lets runBackgroundCleanup start its thread once per activity. cleanupDone is
     * set when that thread ends, whether it succeeded or failed, and it is what waitForCleanup
     * polls.
     */
    private final AtomicBoolean cleanupStarted = new AtomicBoolean(false);
    private final AtomicBoolean cleanupDone = new AtomicBoolean(false);

    /**
     * Written by the session-check thread just before validateLicense reads it on that same
     * thread.
     */
    private volatile String licenseKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the resolver returns false, no splash is shown and nothing else in this activity
        // runs.
        if (!EndpointResolver.INSTANCE.ensureEndpointOrRedirect(this)) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        PanelApi.initialize(this);
        showSplashAnimation();
    }

    private void showSplashAnimation() {
        // Skips the layout and the delayed session check when the activity is already finishing or
        // destroyed.
        if (isFinishing() || isDestroyed()) return;
        setContentView(R.layout.activity_splash);
        final ImageView logo = findViewById(R.id.splashLogo);
        final ImageView bgLogo = findViewById(R.id.splashLogoBg);
        final ProgressBar loadingSpinner = findViewById(R.id.loadingSpinner);
        final View contentRoot = findViewById(android.R.id.content);
        // The content starts invisible and is faded to full opacity over 150 ms by the animate()
        // call below.
        contentRoot.setAlpha(0f);
        logo.setBackgroundColor(0xFF000000);
        ImageLoader2.loadResource$default(ImageLoader2.instance, this, logo, 0, 4, null);
        ImageLoader2.instance.loadIcon(this, bgLogo, PanelApi.ImageUrls.getLogoUrl(), 140);
        AccentTheme.styleScreen(this, contentRoot, loadingSpinner);
        contentRoot.animate().alpha(1f).setDuration(EXIT_FADE_MS).start();
        // Routing does not start here: after 600 ms the update check is started, and its
        // SessionCheckCallback is what calls checkSession.
        new Handler(Looper.getMainLooper()).postDelayed(() -> UpdateChecker.INSTANCE.checkUpdateAsync(this, new SessionCheckCallback(this)), 600L);
    }

    /**
     * Static bridge that lets SessionCheckCallback, a separate class, call the private
     * checkSession.
     */
    public static final void access$checkSession(InitialSplashActivity activity) {
        activity.checkSession();
    }

    /**
     * The order of checks matters: guest mode, then local credentials, then the offline fast path,
     * then the remote checks. Prefetch starts before the fast path so that openHome has something
     * to wait for.
     */
    private void checkSession() {
        final SharedPreferences prefs = getSharedPreferences("iptv", MODE_PRIVATE);
        // Guest mode skips every credential and license check.
        if (GuestAccess.isGuestMode(this)) {
            openHome();
            return;
        }
        final boolean cachePronto = prefs.getBoolean("cache_pronto", false);
        final String host = StringsKt.trimEnd(StringsKt.trim(prefs.getString("host", "") == null ? "" : prefs.getString("host", "")).toString(), '/');
        final String user = StringsKt.trim(prefs.getString("user", "") == null ? "" : prefs.getString("user", "")).toString();
        final String pass = StringsKt.trim(prefs.getString("pass", "") == null ? "" : prefs.getString("pass", "")).toString();
        // All three fields must be non-blank and the user database must hold a user; any gap sends
        // the user to login.
        final boolean hasCredentials = !StringsKt.isBlank(host) && !StringsKt.isBlank(user) && !StringsKt.isBlank(pass) && hasStoredSession();
        // Lowercased before being sent to the device check, so "0A:1B" becomes "0a:1b".
        final String mac = getDeviceMac().toLowerCase(Locale.US);
        final String domain = getPanelHost();
        if (!hasCredentials) {
            openLogin();
            return;
        }
        // Prefetch starts only for sessions with credentials, so it runs alongside both the fast
        // path and the remote checks.
        runBackgroundCleanup();
        // Fast path: a stored license for this panel host plus a ready cache goes home without any
        // network call.
        if (LicenseGate.isLicensed(this, domain) && cachePronto) {
            routeAfterCheck(true);
            return;
        }
        // The remote checks run on a daemon thread because they use blocking HTTP calls. Every
        // outcome that is not a block or a logout falls back to routeAfterCheck(cachePronto),
        // which keeps the local session.
        ThreadsKt.thread(true, false, null, null, -1, new Function0(){
            @Override
            public Object invoke() {
                this.execute();
                return Unit.INSTANCE;
            }

            public final void execute() {
                try {
                    String purchaseKey = InitialSplashActivity.this.requestPurchaseKey();
                    // Getting no key (a network error, a non-OK status or an empty key) is treated
                    // as temporary, not as revocation.
                    if (purchaseKey == null || StringsKt.isBlank(purchaseKey)) {
                        Log.w(TAG, "Falha temporaria ao obter purchase key; seguindo com sessao local.");
                        InitialSplashActivity.this.routeAfterCheck(cachePronto);
                        return;
                    }
                    InitialSplashActivity.this.licenseKey = purchaseKey;
                    LicenseValidationResult result = InitialSplashActivity.this.validateLicense(domain);
                    if (!result.isOk()) {
                        if (InitialSplashActivity.this.isBlockedResult(result)) {
                            // Only a result that isBlockedResult accepts clears the stored
                            // license. The dialog then wipes local data once the user confirms.
                            LicenseGate.clearStore(InitialSplashActivity.this);
                            InitialSplashActivity.this.showBlockedDialog(StringsKt.isBlank(result.getMessage()) ? "Licen\u00e7a inv\u00e1lida ou expirada." : result.getMessage());
                        } else {
                            Log.w(TAG, "Validacao temporariamente indisponivel: " + result.getMessage());
                            InitialSplashActivity.this.routeAfterCheck(cachePronto);
                        }
                        return;
                    }
                    // The license is saved only after validation succeeds, so the next launch can
                    // take the fast path if the cache is also ready.
                    LicenseGate.saveLicense(InitialSplashActivity.this, domain, purchaseKey);
                    // Posts the lowercased MAC and the device type name; a non-2xx reply keeps the
                    // local session.
                    Response syncResponse = InitialSplashActivity.this.httpClient.newCall(new Request.Builder().url(InitialSplashActivity.this.readSyncEndpoint()).post(new FormBody.Builder().add("mac", mac).add("device_type", TvDeviceDetector.getDeviceTypeName(InitialSplashActivity.this)).build()).build()).execute();
                    if (!syncResponse.isSuccessful()) {
                        syncResponse.close();
                        InitialSplashActivity.this.routeAfterCheck(cachePronto);
                        return;
                    }
                    // A missing body parses as "{}". Its empty status is not "ok", so the flow
                    // routes with local data.
                    JSONObject json = new JSONObject(syncResponse.body() != null ? syncResponse.body().string() : "{}");
                    syncResponse.close();
                    // The token is stored before the status is examined, so it is updated even
                    // when the panel then forces a logout.
                    PanelSessionManager.instance.updateSessionToken(InitialSplashActivity.this, json.optString("session_token"));
                    String status = StringsKt.trim(json.optString("status")).toString().toLowerCase(Locale.US);
                    // optString yields "" for absent keys. Any one of these four signals logs the
                    // user out and opens login.
                    if (Intrinsics.areEqual(status, "waiting") || Intrinsics.areEqual(status, "not_registered") || json.optBoolean("force_login", false) || json.optBoolean("logout", false)) {
                        MacPanelClient.INSTANCE.logoutToLogin(InitialSplashActivity.this, StringsKt.isBlank(json.optString("message")) ? "Conta removida ou credenciais apagadas no painel." : json.optString("message"), StringsKt.isBlank(json.optString("reason")) ? "startup_panel_check" : json.optString("reason"));
                        return;
                    }
                    if (!Intrinsics.areEqual(status, "ok")) {
                        InitialSplashActivity.this.routeAfterCheck(cachePronto);
                        return;
                    }
                    // Normalized the same way as host, user and pass above, so the equality check
                    // below compares like with like.
                    String dns = StringsKt.trimEnd(StringsKt.trim(json.optString("dns")).toString(), '/');
                    String username = StringsKt.trim(json.optString("username")).toString();
                    String password = StringsKt.trim(json.optString("password")).toString();
                    // Blank credentials in an otherwise OK reply log the user out instead of
                    // overwriting the stored values.
                    if (StringsKt.isBlank(dns) || StringsKt.isBlank(username) || StringsKt.isBlank(password)) {
                        MacPanelClient.INSTANCE.logoutToLogin(InitialSplashActivity.this, "DNS, usu\u00e1rio ou senha removidos do painel.", "credentials_removed");
                        return;
                    }
                    // Unchanged credentials need no write.
                    if (Intrinsics.areEqual(dns, host) && Intrinsics.areEqual(username, user) && Intrinsics.areEqual(password, pass)) {
                        InitialSplashActivity.this.routeAfterCheck(cachePronto);
                        return;
                    }
                    // New panel credentials replace the stored ones before routing; apply() saves
                    // them asynchronously.
                    prefs.edit().putString("host", dns).putString("user", username).putString("pass", password).apply();
                    InitialSplashActivity.this.routeAfterCheck(cachePronto);
                }
                catch (Exception ignored) {
                    // Any exception, including network and JSON errors, keeps the local session
                    // rather than blocking the user.
                    InitialSplashActivity.this.routeAfterCheck(cachePronto);
                }
            }
        });
    }

    /**
     * Starts one daemon thread that warms the catalog repository and the logo image cache.
     * compareAndSet keeps a second call from starting another thread.
     */
    private void runBackgroundCleanup() {
        if (!cleanupStarted.compareAndSet(false, true)) return;
        ThreadsKt.thread(true, false, null, null, -1, new Function0(){
            @Override
            public Object invoke() {
                this.execute();
                return Unit.INSTANCE;
            }

            public final void execute() {
                try {
                    CatalogRepository repository = new CatalogRepository(InitialSplashActivity.this);
                    // Each prefetch step has its own try, so a failing step does not skip the ones
                    // after it.
                    try {
                        repository.prefetchLive("");
                    }
                    catch (Exception exception) {}
                    try {
                        repository.getMovieCategoryNames();
                    }
                    catch (Exception exception) {}
                    try {
                        repository.getSeriesCategoryNames();
                    }
                    catch (Exception exception) {}
                    try {
                        repository.getContinueWatchingMovies();
                    }
                    catch (Exception exception) {}
                    try {
                        repository.getContinueWatchingSeries();
                    }
                    catch (Exception exception) {}
                    try {
                        repository.getRandomMovies(12);
                    }
                    catch (Exception exception) {}
                    try {
                        repository.getRandomSeries(12);
                    }
                    catch (Exception exception) {}
                    ImageLoader2.instance.preloadImage(InitialSplashActivity.this, PanelApi.ImageUrls.getLogoUrl());
                }
                catch (Exception exception) {
                }
                finally {
                    // Set in finally so that waitForCleanup stops waiting even when the prefetch
                    // failed.
                    InitialSplashActivity.this.cleanupDone.set(true);
                }
            }
        });
    }

    /**
     * Returns at once if cleanup never started or has already finished. Otherwise it polls every
     * 25 ms until cleanupDone is set or maxMs has passed, and gives up if the sleep throws. With
     * 220 ms it blocks for at most a little over 220 ms.
     */
    private void waitForCleanup(long maxMs) {
        if (!cleanupStarted.get() || cleanupDone.get()) return;
        long started = SystemClock.elapsedRealtime();
        while (!cleanupDone.get() && SystemClock.elapsedRealtime() - started < maxMs) {
            try {
                Thread.sleep(25L);
            }
            catch (Exception ignored) {
                return;
            }
        }
    }

    /**
     * true opens HomeActivity and false opens SplashActivity. Every caller passes cache_pronto or
     * true, so the cache flag, not the license outcome, chooses the screen.
     */
    private void routeAfterCheck(boolean hasSessionData) {
        if (hasSessionData) openHome();
        else openSplash();
    }

    private void openSplash() {
        if (navigating) return;
        navigating = true;
        runOnUiThread(() -> {
            Intent intent = new Intent(InitialSplashActivity.this, SplashActivity.class);
            // NEW_TASK with CLEAR_TOP, followed by finish(), leaves this activity off the back
            // stack; the other open methods do the same.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    private void openHome() {
        if (navigating) return;
        // Only a background caller waits for prefetch; waiting on the main thread would freeze the
        // UI for up to 220 ms.
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            waitForCleanup(CLEANUP_WAIT_MS);
        }
        navigating = true;
        runOnUiThread(() -> {
            Intent intent = new Intent(InitialSplashActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    private void openLogin() {
        if (navigating) return;
        navigating = true;
        runOnUiThread(() -> {
            Intent intent = new Intent(InitialSplashActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Sets navigating first, so no routing call can replace the dialog. The dialog cannot be
     * cancelled, and its OK button wipes local data and opens login.
     */
    private void showBlockedDialog(String message) {
        if (navigating) return;
        navigating = true;
        runOnUiThread(() -> {
            try {
                new AlertDialog.Builder(InitialSplashActivity.this).setTitle("Acesso bloqueado").setMessage(StringsKt.isBlank(message) ? "Licen\u00c3\u00a7a inv\u00c3\u00a1lida ou expirada." : message).setCancelable(false).setPositiveButton("OK", (dialog, which) -> {
                    InitialSplashActivity.this.clearLocalData();
                    Intent intent = new Intent(InitialSplashActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }).show();
            }
            catch (Exception ignored) {
                // If the dialog cannot be shown, the same wipe and the same login navigation
                // happen without it.
                InitialSplashActivity.this.clearLocalData();
                Intent intent = new Intent(InitialSplashActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * GETs the purchase-key URL and returns the trimmed key only when the reply is 2xx, the body
     * is non-blank, status is "ok" and the key is non-blank. Every other case, and any exception,
     * returns null.
     */
    private String requestPurchaseKey() {
        try {
            Request request = new Request.Builder().url(getKeyEndpoint()).get().build();
            Response response = httpClient.newCall(request).execute();
            try {
                String body = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful() || StringsKt.isBlank(body)) {
                    // Each return path closes the response first. The catch below closes it with
                    // the error attached and rethrows to the outer catch, which returns null.
                    CloseableKt.closeFinally(response, null);
                    return null;
                }
                JSONObject json = new JSONObject(body);
                if (Intrinsics.areEqual(json.optString("status"), "ok")) {
                    String key = StringsKt.trim(json.optString("key")).toString();
                    String string = StringsKt.isBlank(key) ? null : key;
                    CloseableKt.closeFinally(response, null);
                    return string;
                }
                CloseableKt.closeFinally(response, null);
                return null;
            }
            catch (Throwable throwable) {
                try {
                    throw throwable;
                }
                catch (Throwable throwable2) {
                    CloseableKt.closeFinally(response, throwable);
                    throw throwable2;
                }
            }
        }
        catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Validates licenseKey for panelHost. A signed request is sent first; a plain host-and-key
     * request follows only when the signed one gets 401, 405 or 422, or a status of "error" in any
     * case. Other failures return the first result.
     */
    private LicenseValidationResult validateLicense(String panelHost) {
        try {
            if (StringsKt.isBlank(panelHost)) {
                // Mask 28 (4+8+16) blanks domain and rawStatus and sets httpCode to 200. These
                // local failures are therefore never seen as server errors, and isBlockedResult
                // decides on the message alone.
                return new LicenseValidationResult(false, "Host do painel vazio.", null, null, 0, 28, null);
            }
            String key = this.licenseKey == null ? null : StringsKt.trim(this.licenseKey).toString();
            if (key == null) {
                key = "";
            }
            if (StringsKt.isBlank(key)) {
                return new LicenseValidationResult(false, "Chave de licen\u00e7a vazia.", null, null, 0, 28, null);
            }
            // Seconds since the epoch plus a 32-character UUID with its hyphens removed give each
            // signed request a distinct payload.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            String nonce = StringsKt.replace(UUID.randomUUID().toString(), "-", "", false);
            String signingSha256 = getSigningSha256();
            // The signature covers package name, certificate hash, panel host, key, timestamp,
            // nonce and signatureSecret, joined by '|'. The secret is hashed into sig but is not
            // sent as its own form field.
            String payload = getPackageName() + "|" + signingSha256 + "|" + panelHost + "|" + key + "|" + timestamp + "|" + nonce + "|" + signatureSecret;
            String signature = sha256Hex(payload);
            FormBody complexBody = new FormBody.Builder().add("host", panelHost).add("license_key", key).add("package_name", getPackageName()).add("signing_sha256", signingSha256).add("ts", timestamp).add("nonce", nonce).add("sig", signature).build();
            // Mask 2 replaces the fallback message with "".
            LicenseValidationResult first = postLicenseRequestDefault(this, complexBody, "", 2, null);
            if (first.isOk()) {
                return first;
            }
            // Retry with the plain form when the signed request is rejected.
            if (first.getHttpCode() == 401 || first.getHttpCode() == 405 || first.getHttpCode() == 422 || StringsKt.equals(first.getRawStatus(), "error", true)) {
                // The retry sends only host and license_key. It passes the first reply's message
                // as the fallback in case the retry fails without a message of its own.
                FormBody simpleBody = new FormBody.Builder().add("host", panelHost).add("license_key", key).build();
                return postLicenseRequest(simpleBody, first.getMessage());
            }
            return first;
        }
        catch (Exception exception) {
            // Errors from hashing, the HTTP call or JSON parsing become a failed result carrying
            // the exception's message, or a default when that is null.
            String message = exception.getMessage();
            if (message == null) {
                message = "Erro ao validar licen\u00e7a.";
            }
            return new LicenseValidationResult(false, message, null, null, 0, 28, null);
        }
    }

    /**
     * Posts body to the validate endpoint and maps the reply to a result, with four cases:
     * non-2xx, empty body, a status other than "ok", and "ok". IO and JSON errors propagate to
     * validateLicense.
     */
    private LicenseValidationResult postLicenseRequest(FormBody body, String fallbackMessage) throws IOException, JSONException {
        Request request = new Request.Builder().url(getValidateEndpoint()).post(body).build();
        Response response = httpClient.newCall(request).execute();
        LicenseValidationResult result;
        try {
            String raw = response.body() != null ? response.body().string() : "";
            if (!response.isSuccessful()) {
                String parsed = parseErrorMessage(raw);
                String message = !StringsKt.isBlank(parsed) ? parsed : (StringsKt.isBlank(fallbackMessage) ? "HTTP " + response.code() + " ao validar licen\u00e7a." : fallbackMessage);
                // Mask 4 blanks only domain. The rawStatus "http_error" makes isBlockedResult
                // treat every HTTP failure as temporary. For example, a 403 with body
                // {"message":"x"} yields message "x" and httpCode 403.
                result = new LicenseValidationResult(false, message, null, "http_error", response.code(), 4, null);
            } else if (StringsKt.isBlank(raw)) {
                // Mask 12 blanks domain and rawStatus but keeps the real HTTP code.
                result = new LicenseValidationResult(false, "Resposta vazia do servidor de licen\u00e7a.", null, null, response.code(), 12, null);
            } else {
                JSONObject json = new JSONObject(raw);
                String status = StringsKt.trim(json.optString("status")).toString();
                String message = StringsKt.trim(json.optString("message")).toString();
                String domain = StringsKt.trim(json.optString("domain")).toString();
                // A status other than "ok" is kept as rawStatus; "expired", for example, is one
                // that isBlockedResult recognises.
                if (!Intrinsics.areEqual(status, "ok")) {
                    String failureMessage = message;
                    if (StringsKt.isBlank(failureMessage)) {
                        failureMessage = "Servidor retornou status: " + status;
                    }
                    result = new LicenseValidationResult(false, failureMessage, domain, status, response.code());
                } else {
                    result = new LicenseValidationResult(true, message, domain, status, response.code());
                }
            }
        }
        catch (Throwable throwable) {
            try {
                throw throwable;
            }
            catch (Throwable throwable2) {
                CloseableKt.closeFinally(response, throwable);
                throw throwable2;
            }
        }
        // Closed here only on the normal path; the catch above closes it together with the error.
        CloseableKt.closeFinally(response, null);
        return result;
    }

    /**
     * When mask bit 2 is set, the message argument is replaced with "", as in the call from
     * validateLicense with mask 2.
     */
    static LicenseValidationResult postLicenseRequestDefault(InitialSplashActivity initialSplashActivity, FormBody formBody, String string, int mask, Object marker) throws IOException, JSONException {
        if ((mask & 2) != 0) {
            string = "";
        }
        return initialSplashActivity.postLicenseRequest(formBody, string);
    }

    /**
     * Returns the trimmed "message" field of a JSON error body, or "" for a blank or non-JSON
     * body, so that callers use their own text.
     */
    private String parseErrorMessage(String raw) {
        if (StringsKt.isBlank(raw)) return "";
        try {
            JSONObject json = new JSONObject(raw);
            return StringsKt.trim(json.optString("message")).toString();
        }
        catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Separates a definite rejection, which clears the license and blocks, from a temporary
     * failure, which keeps the local session.
     */
    private boolean isBlockedResult(LicenseValidationResult result) {
        // Server errors (5xx) and any non-2xx response count as temporary.
        if (result.getHttpCode() >= 500 || Intrinsics.areEqual(result.getRawStatus(), "http_error")) {
            return false;
        }
        String status = StringsKt.trim(result.getRawStatus()).toString().toLowerCase(Locale.US);
        String message = StringsKt.trim(result.getMessage()).toString().toLowerCase(Locale.US);
        if (StringsKt.isBlank(status) && StringsKt.isBlank(message)) {
            return false;
        }
        // An exact status match blocks, whatever the message says.
        if (SetsKt.setOf(new String[]{"invalid", "blocked", "expired", "denied", "unauthorized", "license_invalid"}).contains(status)) {
            return true;
        }
        // message was lowercased above, so case-sensitive matching still finds "Licença Expirada"
        // through "expirada".
        return StringsKt.contains(message, "inv\u00e1lida", false) || StringsKt.contains(message, "invalida", false) || StringsKt.contains(message, "invalid", false) || StringsKt.contains(message, "expirada", false) || StringsKt.contains(message, "expired", false) || StringsKt.contains(message, "bloqueada", false) || StringsKt.contains(message, "blocked", false);
    }

    /**
     * Hashes the UTF-8 bytes and joins two lowercase hex digits per byte, with no separator or
     * limit, giving 64 characters.
     */
    private String sha256Hex(String value) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = value.getBytes(Charsets.UTF_8);
        byte[] hash = digest.digest(bytes);
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", Sha256HexFormatter.INSTANCE);
    }

    private String sha256HexBytes(byte[] value) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(value);
        return ArraysKt.joinToString(hash, "", "", "", -1, "...", Sha256DigestFormatter.INSTANCE);
    }

    /**
     * Returns the lowercase hex SHA-256 of this package's first signing certificate, read from
     * signingInfo on API 28+ and from the older signatures field below that. Returns "" when no
     * certificate is found or the lookup throws.
     */
    private String getSigningSha256() {
        try {
            byte[] bytes;
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                Signature signer;
                // With several signers, the first APK contents signer is used; otherwise the first
                // entry of the certificate history is used.
                if (signingInfo != null && signingInfo.hasMultipleSigners()) {
                    signer = (Signature) ArraysKt.firstOrNull(signingInfo.getApkContentsSigners());
                } else if (signingInfo != null) {
                    Signature[] history = signingInfo.getSigningCertificateHistory();
                    signer = history != null ? (Signature) ArraysKt.firstOrNull(history) : null;
                } else {
                    signer = null;
                }
                bytes = signer != null ? signer.toByteArray() : null;
                if (bytes == null) {
                    bytes = new byte[]{};
                }
            } else {
                Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                Signature signer = signatures != null ? (Signature) ArraysKt.firstOrNull(signatures) : null;
                bytes = signer != null ? signer.toByteArray() : null;
                if (bytes == null) {
                    bytes = new byte[]{};
                }
            }
            // Having no certificate bytes yields "" rather than the hash of an empty array.
            if (bytes.length == 0) {
                return "";
            }
            return this.sha256HexBytes(bytes);
        }
        catch (Exception ignored) {
            return "";
        }
    }

    private String readSyncEndpoint() {
        return PanelApi.getDeviceCheckUrl();
    }

    /**
     * Returns the first interface's non-empty hardware address as colon-separated uppercase hex.
     * When no such address exists or enumeration throws, the Android ID is used instead.
     */
    private String getDeviceMac() {
        try {
            List<NetworkInterface> interfaces;
            Enumeration<NetworkInterface> raw = NetworkInterface.getNetworkInterfaces();
            if (raw != null) {
                interfaces = Collections.list(raw);
            } else {
                interfaces = CollectionsKt.emptyList();
            }
            for (NetworkInterface ni : interfaces) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && mac.length != 0) {
                    // For example, bytes 0x0A, 0x1B, 0xFF become "0A:1B:FF".
                    String formatted = ArraysKt.joinToString(mac, ":", "", "", -1, "...", HexUpperFormatter.INSTANCE);
                    if (!StringsKt.isBlank(formatted)) {
                        return formatted;
                    }
                }
            }
        }
        catch (Exception exception) {
        }
        // Falls back to the Android ID, grouped in pairs like a MAC address.
        String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        String clean = StringsKt.trim(StringsKt.replace(androidId == null ? "" : androidId, ":", "", false)).toString().toUpperCase(Locale.US);
        // For example, "a1b2c3d4e5f60718" becomes "A1:B2:C3:D4:E5:F6"; an ID shorter than 12
        // characters comes back uppercased, with no colons.
        if (clean.length() >= 12) {
            return CollectionsKt.joinToString(StringsKt.chunked(StringsKt.take(clean, 12), 2), ":", "", "", -1, "...", null);
        }
        return clean;
    }

    private String getKeyEndpoint() {
        return PanelApi.getPurchaseKeyUrl();
    }

    private String getValidateEndpoint() {
        return PanelApi.getPurchaseKeyEndpoint();
    }

    private String getPanelHost() {
        try {
            String base = StringsKt.trimEnd(StringsKt.trim(PanelApi.INSTANCE.getBasePath()).toString(), '/');
            String host = Uri.parse(base).getHost();
            String normalized = StringsKt.trim(host == null ? "" : host).toString().toLowerCase(Locale.US);
            return StringsKt.removePrefix(normalized, "www.");
        }
        catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Clears the user database and the "iptv" and "continue_sync_state" preferences, each in its
     * own try so that one failure does not stop the others.
     */
    private void clearLocalData() {
        try {
            new UserDatabase(this).clearUser();
        }
        catch (Exception exception) {
        }
        try {
            getSharedPreferences("iptv", MODE_PRIVATE).edit().clear().apply();
        }
        catch (Exception exception) {
        }
        try {
            getSharedPreferences("continue_sync_state", MODE_PRIVATE).edit().clear().apply();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Any exception counts as no stored session, which sends checkSession to login.
     */
    private boolean hasStoredSession() {
        try {
            return new UserDatabase(this).hasUser();
        }
        catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Outcome of one license request: ok, a message for the user, the returned domain, the raw
     * status read by isBlockedResult, and the HTTP code.
     */
    private static final class LicenseValidationResult {
        private final boolean ok;
        private final String message;
        private final String domain;
        private final String rawStatus;
        private final int httpCode;

        public LicenseValidationResult(boolean ok, String message, String domain, String rawStatus, int httpCode) {
            this.ok = ok;
            this.message = message;
            this.domain = domain;
            this.rawStatus = rawStatus;
            this.httpCode = httpCode;
        }

        /**
         * Each mask bit swaps in a default: 2 sets message to "", 4 sets domain to "", 8 sets
         * rawStatus to "", and 16 sets httpCode to 200. For example, mask 28 = 4+8+16 keeps only
         * ok and message.
         */
        public LicenseValidationResult(boolean ok, String message, String domain, String rawStatus, int httpCode, int mask, DefaultConstructorMarker marker) {
            this(ok, (mask & 2) != 0 ? "" : message, (mask & 4) != 0 ? "" : domain, (mask & 8) != 0 ? "" : rawStatus, (mask & 0x10) != 0 ? 200 : httpCode);
        }

        public final boolean isOk() {
            return this.ok;
        }

        public final String getMessage() {
            return this.message;
        }

        public final String getRawStatus() {
            return this.rawStatus;
        }

        public final int getHttpCode() {
            return this.httpCode;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof LicenseValidationResult)) {
                return false;
            }
            LicenseValidationResult licenseValidationResult = (LicenseValidationResult)object;
            if (this.ok != licenseValidationResult.ok) {
                return false;
            }
            if (!Intrinsics.areEqual(this.message, licenseValidationResult.message)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.domain, licenseValidationResult.domain)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.rawStatus, licenseValidationResult.rawStatus)) {
                return false;
            }
            return this.httpCode == licenseValidationResult.httpCode;
        }

        @Override
        public int hashCode() {
            return (((Boolean.hashCode(this.ok) * 31 + this.message.hashCode()) * 31 + this.domain.hashCode()) * 31 + this.rawStatus.hashCode()) * 31 + this.httpCode;
        }

        @Override
        public String toString() {
            return "LicenseValidationResult(ok=" + this.ok + ", message=" + this.message + ", domain=" + this.domain + ", rawStatus=" + this.rawStatus + ", httpCode=" + this.httpCode + ")";
        }
    }
}
