/*
 * Checks on a background thread whether the installed app version matches the one the panel
 * publishes, then reacts on the main thread by continuing or showing a blocking or optional update
 * dialog. checkUpdateAsync queues checkForUpdate on a single-thread executor. That method reads
 * the installed version, queries the check_update route, compares versions and posts one of three
 * outcomes to the main handler. Each posted outcome first checks that the activity is still alive,
 * so onContinue is skipped for a finishing or destroyed activity. Request or parsing failures let
 * the app continue rather than block it.
 */
package com.vellenix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class UpdateChecker {
    public static final UpdateChecker INSTANCE = new UpdateChecker();
    /**
     * A single worker thread runs checks one at a time, in the order checkUpdateAsync was called.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The client is built by UpdateHttpClientFactory on the first getHttpClient call and reused
     * afterwards.
     */
    private static final Lazy<OkHttpClient> clientLazy$delegate = LazyKt.lazy(UpdateHttpClientFactory.INSTANCE);

    private UpdateChecker() {
    }

    private static final void checkForUpdate(Activity activity, Function0<Unit> onContinue) {
        String installedVersion;
        long installedCode;
        Response response;
        try {
            // Kept inside the try, so an initialization failure is reported through onCheckFailed
            // like any other failed check.
            PanelApi.initialize(activity.getApplicationContext());

            PackageInfo pkgInfo;
            try {
                // If the lookup throws, pkgInfo is null and the installed version becomes "" with
                // code 0.
                pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            } catch (Throwable e) {
                pkgInfo = null;
            }

            String versionName = pkgInfo != null ? pkgInfo.versionName : null;
            installedVersion = versionName != null ? versionName : "";
            // getLongVersionCode exists only from API 28; older devices fall back to the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= 28) {
                installedCode = pkgInfo != null ? pkgInfo.getLongVersionCode() : 0L;
            } else {
                installedCode = pkgInfo != null ? (long) pkgInfo.versionCode : 0L;
            }

            String url = PanelApi.buildRouteUrl("check_update", MapsKt.mapOf(TuplesKt.to("device_type", TvDeviceDetector.getDeviceTypeName(activity)), TuplesKt.to("version_name", installedVersion), TuplesKt.to("version_code", String.valueOf(installedCode))));
            Request request = new Request.Builder().url(url).header("Accept", "application/json").build();
            // Blocking call on the executor thread; a network error posts the failure path.
            response = INSTANCE.getHttpClient().newCall(request).execute();
        } catch (Exception e) {
            mainHandler.post(() -> onCheckFailed(activity, onContinue));
            return;
        }

        try {
            String body;
            try {
                String text = null;
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        text = responseBody.string();
                    }
                }
                // A non-2xx status yields "", which becomes an empty JSONObject with active false,
                // so it takes the up-to-date path rather than the failure path.
                body = text != null ? text : "";
            } catch (Throwable t) {
                CloseableKt.closeFinally(response, t);
                throw t;
            }
            CloseableKt.closeFinally(response, null);

            // A body that is not a JSON object throws JSONException, which falls through to
            // onCheckFailed.
            JSONObject json = StringsKt.isBlank(body) ? new JSONObject() : new JSONObject(body);
            boolean active = Intrinsics.areEqual(json.optString("status"), "ok") && json.optBoolean("active", false);
            String panelVersion = StringsKt.trim(json.optString("version_name", "")).toString();
            long panelCode = json.optLong("version_code", 0L);

            // Compare version codes when both are known, otherwise the version names.
            boolean mismatch;
            // Example: a panel code of 42 and an installed code of 41 is a mismatch. With a panel
            // code of 0 and panel name "1.3", namesDiffer decides against the installed name. With
            // neither a code nor a name from the panel, nothing is flagged.
            if (panelCode > 0L && installedCode > 0L) {
                mismatch = panelCode != installedCode;
            } else if (!StringsKt.isBlank(panelVersion)) {
                mismatch = NameNormalizer.instance.namesDiffer(installedVersion, panelVersion);
            } else {
                mismatch = false;
            }

            if (active && mismatch) {
                String rawTitle = json.optString("titulo", "Versão incompatível");
                String title = StringsKt.isBlank(rawTitle) ? "Versão incompatível" : rawTitle;
                String rawMessage = json.optString("mensagem", "A versão instalada é diferente da versão liberada no painel.");
                String message = StringsKt.isBlank(rawMessage) ? "A versão instalada é diferente da versão liberada no painel." : rawMessage;
                String apkUrl = StringsKt.trim(json.optString("apk_url", "")).toString();
                // force defaults to true, so the dialog blocks unless the panel explicitly sends
                // false.
                boolean force = json.optBoolean("force", true);
                mainHandler.post(() -> showDialogIfActive(activity, title, message, installedVersion, installedCode, panelVersion, panelCode, apkUrl, force, onContinue));
                return;
            }

            mainHandler.post(() -> onUpToDate(activity, onContinue));
            return;
        } catch (Exception e) {
            // fall through to the failure callback
        }

        mainHandler.post(() -> onCheckFailed(activity, onContinue));
    }

    private static final void onUpToDate(Activity activity, Function0<Unit> onContinue) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            onContinue.invoke();
        }
    }

    /**
     * Appends the installed and panel names and codes to the message. If the activity is gone, no
     * dialog is shown and onContinue is not called.
     */
    private static final void showDialogIfActive(Activity activity, String title, String message, String installedVersion, long installedCode, String panelVersion, long panelCode, String apkUrl, boolean force, Function0<Unit> onContinue) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            INSTANCE.showDialog(activity, title, message + "\n\nInstalada: " + installedVersion + " (" + installedCode + ")\nPainel: " + panelVersion + " (" + panelCode + ")", apkUrl, force, onContinue);
        }
    }

    /**
     * Continues exactly like an up-to-date check, as long as the activity is still alive.
     */
    private static final void onCheckFailed(Activity activity, Function0<Unit> onContinue) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            onContinue.invoke();
        }
    }

    private final OkHttpClient getHttpClient() {
        return clientLazy$delegate.getValue();
    }

    /**
     * When force is true, the dialog cannot be cancelled with back or an outside touch and has no
     * "Continuar" button. When apkUrl is present, the positive button only opens the link and
     * calls neither onContinue nor finishAffinity.
     */
    private final void showDialog(Activity activity, String title, String message, String apkUrl, boolean force, Function0<Unit> onContinue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(!force);
        if (!StringsKt.isBlank(apkUrl)) {
            builder.setPositiveButton("Atualizar", (d, i) -> openDownloadUrl(activity, apkUrl, d, i));
        } else {
            builder.setPositiveButton(force ? "Fechar aplicativo" : "OK", (d, i) -> onDialogPositive(force, activity, onContinue, d, i));
        }

        if (!force) {
            builder.setNegativeButton("Continuar", (d, i) -> onDialogNegative(onContinue, d, i));
        }

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!force);
        dialog.show();
    }

    private static final void onDialogPositive(boolean force, Activity activity, Function0<Unit> onContinue, DialogInterface d, int i) {
        if (force) {
            // finishAffinity closes this activity and every activity below it with the same
            // affinity in the task.
            activity.finishAffinity();
        } else {
            onContinue.invoke();
        }
    }

    private static final void onDialogNegative(Function0<Unit> onContinue, DialogInterface d, int i) {
        onContinue.invoke();
    }

    private static final void openDownloadUrl(Activity activity, String apkUrl, DialogInterface d, int i) {
        try {
            // ACTION_VIEW lets the system pick an app for the URL; if no app handles it, the
            // exception is swallowed.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(apkUrl)));
        } catch (Throwable e) {
            // failures to open the link are ignored
        }
    }

    /**
     * Returns immediately; onContinue, if called at all, runs later on the main thread.
     */
    public final void checkUpdateAsync(Activity activity, Function0<Unit> onContinue) {
        executor.execute(() -> checkForUpdate(activity, onContinue));
    }
}
