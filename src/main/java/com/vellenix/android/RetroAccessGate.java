/*
 * Decides whether the retro games area is open. The answer is kept in the "retro_panel_access"
 * preferences and refreshed from a panel route at most once every two minutes unless a refresh is
 * forced. refreshAccessState answers from the stored value, answers while another sync is running,
 * or hands the work to a single background thread. fetchRemoteConfig writes the parsed result and
 * the sync time back to the same preferences that isEnabled and getBlockedMessage read. The
 * syncInProgress flag lets only one fetch run at a time, and every callback is posted to the main
 * thread.
 */
package com.vellenix.android;

import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function1;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.Unit;


import org.json.JSONObject;


public final class RetroAccessGate {
    public static final RetroAccessGate INSTANCE = new RetroAccessGate();

    /**
     * Set by refreshAccessState before a fetch is queued and cleared in the fetch's finally block,
     * so a failed request does not leave it set.
     */
    private static final AtomicBoolean syncInProgress = new AtomicBoolean(false);
    /**
     * One worker thread, so queued fetches run one after another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks are posted here so that onResult always runs on the main looper, whichever thread
     * started the refresh.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The client is built on first use through RetroHttpClientFactory and then reused.
     */
    private static final Lazy clientLazy = LazyKt.lazy(RetroHttpClientFactory.INSTANCE);
    
    private RetroAccessGate() {
    }

    /**
     * The cast is needed because clientLazy is declared as a raw Lazy.
     */
    private final OkHttpClient getClient() {
        return (OkHttpClient) clientLazy.getValue();
    }

    // Applies the default arguments selected by the mask bits.
    public static void refreshAccessStateWithDefaults(RetroAccessGate gate, Context context, boolean forceRefresh,
            Function1<? super Boolean, Unit> onResult, int mask, Object marker) {
        // Bit 2 replaces forceRefresh with false and bit 4 replaces onResult with null; marker is
        // not read. For example, mask 6 calls refreshAccessState(context, false, null).
        gate.refreshAccessState(context, (mask & 2) != 0 ? false : forceRefresh, (mask & 4) != 0 ? null : onResult);
    }

    public final boolean isEnabled(Context context) {
        // A missing key reads as true, so the area counts as open until a sync stores otherwise.
        return context.getApplicationContext().getSharedPreferences("retro_panel_access", 0).getBoolean("enabled", true);
    }

    public final String getBlockedMessage(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("retro_panel_access", 0);
        // fetchRemoteConfig stores an empty string when the response has no message, and such a
        // blank value falls back to the built-in default text here.
        String message = prefs.getString("message", "Área Jogos Retro bloqueada pelo painel.");
        if (message == null) message = "";
        return !StringsKt.isBlank(message) ? message : "Área Jogos Retro bloqueada pelo painel.";
    }

    public final void refreshAccessState(Context context, boolean forceRefresh, Function1<? super Boolean, Unit> onResult) {
        // The application context is what the background task and the posted callbacks keep,
        // rather than the caller's context.
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("retro_panel_access", 0);
        long lastSync = prefs.getLong("last_sync", 0L);
        long now = System.currentTimeMillis();
        long elapsed = now - lastSync;

        // Within 120000 ms of the last successful sync the stored value is reused. Because elapsed
        // must also be non-negative, a last_sync in the future triggers a fetch. A store that has
        // never synced reads 0, so elapsed is large and a fetch runs.
        if (!forceRefresh && 0 <= elapsed && elapsed < 120000) {
            if (onResult != null) {
                mainHandler.post(() -> notifyCurrentState(onResult, appContext));
            }
            return;
        }

        // Only the caller that flips the flag from false to true starts a fetch; the others get
        // the stored value right away instead of waiting.
        if (!syncInProgress.compareAndSet(false, true)) {
            if (onResult != null) {
                mainHandler.post(() -> notifyCurrentStateBusy(onResult, appContext));
            }
            return;
        }

        executor.execute(() -> fetchRemoteConfig(appContext, onResult, prefs));
    }

    private static void notifyCurrentState(Function1<? super Boolean, Unit> onResult, Context appContext) {
        onResult.invoke(INSTANCE.isEnabled(appContext));
    }

    private static void notifyCurrentStateBusy(Function1<? super Boolean, Unit> onResult, Context appContext) {
        onResult.invoke(INSTANCE.isEnabled(appContext));
    }

    private static void fetchRemoteConfig(Context appContext, Function1<? super Boolean, Unit> onResult, SharedPreferences prefs) {
        // Starts at the stored value, so the finally block reports the last known state when the
        // request or parsing fails.
        final kotlin.jvm.internal.Ref.BooleanRef result = new kotlin.jvm.internal.Ref.BooleanRef();
        result.element = INSTANCE.isEnabled(appContext);

        try {
            PanelApi.initialize(appContext);
            String deviceType = TvDeviceDetector.getDeviceTypeName(appContext);
            String url = PanelApi.buildRouteUrl("emuladores_config", MapsKt.mapOf(TuplesKt.to("device_type", deviceType)));

            Request request = new Request.Builder().url(url)
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache, no-store").build();
            try (Response response = INSTANCE.getClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                String raw = body != null ? body.string() : null;
                if (raw == null) raw = "";
                // Only a successful response with a non-blank body changes anything; otherwise
                // last_sync stays old and the next call fetches again.
                if (response.isSuccessful() && !StringsKt.isBlank(raw)) {
                    JSONObject json = new JSONObject(raw);
                    // Lógica de negação explícita (blocked=true) OU ausência de liberação (enabled != 1)
                    boolean isBlocked = json.optBoolean("blocked", false);
                    // A missing "enabled" counts as 1. For example {"blocked":false} yields true,
                    // while {"enabled":0} or {"blocked":true} yields false.
                    boolean isEnabledVal = json.optInt("enabled", 1) == 1;
                    result.element = !isBlocked && isEnabledVal;
                    prefs.edit()
                            .putBoolean("enabled", result.element)
                            .putString("message", json.optString("message", ""))
                            .putLong("last_sync", System.currentTimeMillis())
                            .apply();
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // Cleared before the result is posted, so a callback that calls refreshAccessState
            // again can start a new fetch.
            syncInProgress.set(false);
            if (onResult != null) {
                mainHandler.post(() -> deliverResult(onResult, result));
            }
        }
    }

    private static void deliverResult(Function1<? super Boolean, Unit> onResult, kotlin.jvm.internal.Ref.BooleanRef result) {
        onResult.invoke(result.element);
    }
}
