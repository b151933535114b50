package com.vellenix.android;

import K1.aa_2;
import K1.ac_2;
import K1.ae_2;
import K1.af_2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import k1.e_2;
import k1.f_2;
import k1.q_2;
import k1.u_2;

import l1.ad_2;

import org.json.JSONObject;

import y1.l_2;

public final class RetroAccessGate {
    public static final RetroAccessGate INSTANCE = new RetroAccessGate();

    private static final AtomicBoolean syncInProgress = new AtomicBoolean(false);
    /**
     * One worker thread, so queued fetches run one after another and never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The client is built on first use through RetroHttpClientFactory and then reused.
     */
    private static final e_2 clientLazy = f_2.b(RetroHttpClientFactory.INSTANCE);
    
    private RetroAccessGate() {
    }

    private final aa_2 getClient() {
        return (aa_2) clientLazy.getValue();
    }

    // Applies the default arguments selected by the mask bits.
    public static void refreshAccessStateWithDefaults(RetroAccessGate gate, Context context, boolean forceRefresh,
            l_2<? super Boolean, u_2> onResult, int mask, Object marker) {
        // Bit 2 drops forceRefresh to false and bit 4 drops the callback. For example, mask 6
        // gives refreshAccessState(context, false, null).
        gate.refreshAccessState(context, (mask & 2) != 0 ? false : forceRefresh, (mask & 4) != 0 ? null : onResult);
    }

    /**
     * Defaults to true, so the area stays open until a sync has stored a value.
     */
    public final boolean isEnabled(Context context) {
        return context.getApplicationContext().getSharedPreferences("retro_panel_access", 0).getBoolean("enabled", true);
    }

    public final String getBlockedMessage(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("retro_panel_access", 0);
        String message = prefs.getString("message", "Área Jogos Retro bloqueada pelo painel.");
        if (message == null) message = "";
        return !G1.n_2.u(message) ? message : "Área Jogos Retro bloqueada pelo painel.";
    }

    public final void refreshAccessState(Context context, boolean forceRefresh, l_2<? super Boolean, u_2> onResult) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("retro_panel_access", 0);
        long lastSync = prefs.getLong("last_sync", 0L);
        long now = System.currentTimeMillis();
        long elapsed = now - lastSync;

        // Results are reused for 120000 ms (two minutes). A negative elapsed time, such as after
        // the clock moves back, forces a fetch.
        if (!forceRefresh && 0 <= elapsed && elapsed < 120000) {
            if (onResult != null) {
                mainHandler.post(() -> notifyCurrentState(onResult, appContext));
            }
            return;
        }

        // Only one fetch runs at a time. Callers that arrive during a fetch get the stored state
        // now rather than waiting.
        if (!syncInProgress.compareAndSet(false, true)) {
            if (onResult != null) {
                mainHandler.post(() -> notifyCurrentStateBusy(onResult, appContext));
            }
            return;
        }

        executor.execute(() -> fetchRemoteConfig(appContext, onResult, prefs));
    }

    private static void notifyCurrentState(l_2<? super Boolean, u_2> onResult, Context appContext) {
        onResult.invoke(INSTANCE.isEnabled(appContext));
    }

    private static void notifyCurrentStateBusy(l_2<? super Boolean, u_2> onResult, Context appContext) {
        onResult.invoke(INSTANCE.isEnabled(appContext));
    }

    private static void fetchRemoteConfig(Context appContext, l_2<? super Boolean, u_2> onResult, SharedPreferences prefs) {
        final z1.n_2 result = new z1.n_2();
        // Starts from the stored state, so a failed or empty response reports the last known
        // value.
        result.b = INSTANCE.isEnabled(appContext);

        try {
            PanelApi.initialize(appContext);
            String deviceType = TvDeviceDetector.getDeviceTypeName(appContext);
            String url = PanelApi.buildRouteUrl("emuladores_config", ad_2.b(q_2.a("device_type", deviceType)));

            ac_2 request = new ac_2.a_2().k(url)
                    .e("Accept", "application/json")
                    .e("Cache-Control", "no-cache, no-store").b();
            try (ae_2 response = INSTANCE.getClient().a(request).b()) {
                af_2 body = response.b();
                String raw = body != null ? body.aj() : null;
                if (raw == null) raw = "";
                // Prefs change only on a successful, non-empty reply. last_sync stays old after a
                // failure, so the next call tries again.
                if (response.M() && !G1.n_2.u(raw)) {
                    JSONObject json = new JSONObject(raw);
                    // Lógica de negação explícita (blocked=true) OU ausência de liberação (enabled != 1)
                    boolean isBlocked = json.optBoolean("blocked", false);
                    boolean isEnabledVal = json.optInt("enabled", 1) == 1;
                    // Open only when blocked is false and enabled equals 1. If both keys are
                    // missing, the area is open.
                    result.b = !isBlocked && isEnabledVal;
                    prefs.edit()
                            .putBoolean("enabled", result.b)
                            .putString("message", json.optString("message", ""))
                            .putLong("last_sync", System.currentTimeMillis())
                            .apply();
                }
            }
        } catch (Throwable ignored) {
        } finally {
            // The flag is cleared in finally so an exception cannot leave later syncs locked out.
            syncInProgress.set(false);
            if (onResult != null) {
                // The callback always runs on the main thread, whether the fetch worked or not.
                mainHandler.post(() -> deliverResult(onResult, result));
            }
        }
    }

    private static void deliverResult(l_2<? super Boolean, u_2> onResult, z1.n_2 result) {
        onResult.invoke(result.b);
    }
}
