/*
 * Asks a remote panel whether this device is blocked or has newer content rules, and reports the
 * answer through two static callbacks on the main thread. syncIfStale limits how often this runs,
 * reads a device id and queues checkRemoteRules on a single background thread, which posts the id,
 * parses the JSON reply and either notifies a block or stores the newer rules time, resets
 * ContentAccessManager and notifies the update. Callbacks set through setCallbacks replace any
 * earlier pair.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.FormBody;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class RulesSyncManager {
    /**
     * Both callbacks are null until setCallbacks runs; a null callback turns its notification into
     * a no-op.
     */
    private static Function0 onBlockedCallback;
    private static Function0 onRulesUpdatedCallback;
    private static final OkHttpClient httpClient;
    private static final ExecutorService executor;
    private static final Handler mainHandler;
    public static final RulesSyncManager INSTANCE = new RulesSyncManager();

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // A check waits at most 6 seconds to connect and 8 to read or write, and is never retried,
        // so one slow server holds the single worker thread only briefly.
        httpClient = builder.connectTimeout(6L, unit).readTimeout(8L, unit).writeTimeout(8L, unit).retryOnConnectionFailure(false).build();
        executor = Executors.newSingleThreadExecutor();
        // Results are posted through this handler so the callbacks run on the main thread, not on
        // the executor.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private RulesSyncManager() {
    }

    public static void setCallbacks(Function0 onBlocked, Function0 onRulesUpdated) {
        onBlockedCallback = onBlocked;
        onRulesUpdatedCallback = onRulesUpdated;
    }

    private final String readDeviceId(Context context) {
        try {
            // Any exception becomes an empty string, which syncIfStale takes as a reason to skip
            // the check.
            return DeviceMacId.getDeviceId(context);
        } catch (Exception unused) {
            return "";
        }
    }

    public static void onSyncResultWithDefaults(RulesSyncManager rulesSyncManager, Context context, String type, String name, String logo, String url, String category, long position, long j2, String str6, String str7, String str8, int i, int i2, int i3, Object obj) {
        // Mask bits 128 through 4096 replace the last six arguments with 0 or an empty string; for
        // example i3 of 384 zeroes j2 and blanks str6.
        rulesSyncManager.onSyncResult(context, type, name, logo, url, category, position, (i3 & 128) != 0 ? 0L : j2, (i3 & 256) != 0 ? "" : str6, (i3 & 512) != 0 ? "" : str7, (i3 & 1024) != 0 ? "" : str8, (i3 & 2048) != 0 ? 0 : i, (i3 & 4096) != 0 ? 0 : i2);
    }

    private static final void checkRemoteRules(String deviceId, Context context, SharedPreferences sharedPreferences) {
        Response response;
        try {
            Request request = new Request.Builder()
                    .url(PanelApi.PanelRoutes.realtimeCheck())
                    .post(new FormBody.Builder()
                            .add("mac", deviceId)
                            .add("device_type", TvDeviceDetector.getDeviceTypeName(context))
                            .build())
                    .build();
            // execute blocks, so this runs only on the executor; a failure here returns without
            // writing last_rt_check, so the next syncIfStale call tries again.
            response = httpClient.newCall(request).execute();
        } catch (Exception unused) {
            return;
        }
        try (response) {
            ResponseBody responseBody = response.body();
            String body = responseBody != null ? responseBody.string() : null;
            if (body == null) {
                body = "";
            }
            if (response.isSuccessful() && !StringsKt.isBlank(body)) {
                JSONObject obj = new JSONObject(body);
                // Only status ok, in any case, counts; another status, a non-success HTTP code or
                // a parse error leaves stored state untouched.
                if (StringsKt.equals(obj.optString("status"), "ok", true)) {
                    sharedPreferences.edit().putLong("last_rt_check", System.currentTimeMillis()).apply();
                    boolean blocked = obj.optBoolean("blocked", false);
                    long remoteRulesUpdatedAt = obj.optLong("rules_updated_at", 0L);
                    long localRulesUpdatedAt = sharedPreferences.getLong("rules_updated_at", 0L);
                    // A block wins: the rules time is then neither compared nor stored. For
                    // example local 100 and remote 200 with blocked false stores 200 and notifies,
                    // and a later reply of 200 does nothing.
                    if (blocked) {
                        mainHandler.post(() -> notifyBlocked());
                    } else if (remoteRulesUpdatedAt > localRulesUpdatedAt) {
                        sharedPreferences.edit().putLong("rules_updated_at", remoteRulesUpdatedAt).apply();
                        // The reset runs before the callback is posted, so it has finished by the
                        // time the callback runs.
                        ContentAccessManager.INSTANCE.reset();
                        mainHandler.post(() -> notifyRulesUpdated());
                    }
                }
            }
        } catch (Exception unused) {
        }
    }

    private static final void notifyBlocked() {
        Function0 function0 = onBlockedCallback;
        if (function0 != null) {
            function0.invoke();
        }
    }

    private static final void notifyRulesUpdated() {
        Function0 function0 = onRulesUpdatedCallback;
        if (function0 != null) {
            function0.invoke();
        }
    }

    public final void onSyncStarted(Context context, boolean z) {
    }

    public final void onSyncResult(Context context, String type, String name, String logo, String url, String category, long position, long j2, String str6, String str7, String str8, int i, int i2) {
    }

    public final void onSyncError(Context context, String type, String url) {
    }

    public final void start(Context context) {
        syncIfStale(context);
    }

    public final void syncIfStale(Context context) {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("continue_sync_state", Context.MODE_PRIVATE);
        // Check the server at most once every 30 seconds
        if (System.currentTimeMillis() - sharedPreferences.getLong("last_rt_check", 0L) < 30000) return;
        String deviceId = readDeviceId(applicationContext);
        // A blank id skips the check without touching the timestamp, so every later call reads the
        // id again.
        if (StringsKt.isBlank(deviceId)) return;
        // last_rt_check is written only after a good reply, so calls made before the first reply
        // arrives can each queue another check.
        executor.execute(() -> checkRemoteRules(deviceId, applicationContext, sharedPreferences));
    }
}
