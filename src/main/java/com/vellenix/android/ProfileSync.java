/*
 * Keeps a per-device customer profile (name, WhatsApp digits, image URL, update time) in sync with
 * a panel server, and caches it in shared preferences and the app's files. Per-device preference
 * keys and file names carry the MAC with colons removed and lowercased, so data for several
 * devices can sit side by side. submitProfile first records an edit as pending and copies its
 * image to the cache, then uploads it; if that upload fails, the next loadProfile resends the
 * pending edit before it would download. Successful replies pass from executeRequest into
 * saveProfile, which stores the URL and refreshes the local image copy. Uploads, loads and stores
 * run under one static lock.
 */
package com.vellenix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class ProfileSync {
    /**
     * Built by ProfileHttpClientFactory on the first getClient call, then reused for API requests
     * and image downloads alike.
     */
    private static final Lazy client;
    public static final ProfileSync instance;
    /**
     * Monitor held by submitProfile, storeProfile and loadProfile around their network and save
     * steps, so those three never run these steps at the same time.
     */
    private static final Object lock;

    static {
        ProfileSync sync = new ProfileSync();
        instance = sync;
        lock = new Object();
        client = LazyKt.lazy(ProfileHttpClientFactory.instance);
    }

    private ProfileSync() {
    }

    private final OkHttpClient getClient() {
        return (OkHttpClient) client.getValue();
    }

    /**
     * All state lives in this one private preferences file; clearProfile wipes the whole file, for
     * every device at once.
     */
    private final SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("panel_profile_sync_v3", 0);
    }

    private final String normalizeMac(String mac) {
        return DeviceMacId.normalizeMac(mac);
    }

    /**
     * Example: if normalizeMac returns AA:BB:CC:DD:EE:FF, the key is aabbccddeeff; Locale.ROOT
     * keeps the lowercasing independent of the device language.
     */
    private final String macKey(String mac) {
        String stripped = StringsKt.replace(normalizeMac(mac), ":", "", false);
        return stripped.toLowerCase(Locale.ROOT);
    }

    /**
     * Joins a field name and the MAC key, e.g. pending with AA:BB:CC:DD:EE:FF gives
     * pending_aabbccddeeff.
     */
    private final String prefKey(String name, String mac) {
        return name + "_" + macKey(mac);
    }

    /**
     * Local copy of the uploaded or downloaded image for one device, kept in internal files.
     */
    private final File profileFile(Context context, String mac) {
        return new File(context.getFilesDir(), "profile_" + macKey(mac) + ".jpg");
    }

    /**
     * Single image file with no MAC in its name; getProfileImage copies it to the per-device name
     * when that file is missing, and clearProfile deletes it.
     */
    private final File legacyProfileFile(Context context) {
        return new File(context.getFilesDir(), "profile.jpg");
    }

    /**
     * Cache copy of an image waiting to be uploaded; it stays until clearPending or clearProfile
     * removes it, so a failed upload can be resent from loadProfile.
     */
    private final File pendingImageFile(Context context, String mac) {
        return new File(context.getCacheDir(), "profile_pending_" + macKey(mac) + ".jpg");
    }

    /**
     * True from the moment submitProfile records an edit until clearPending runs after a
     * successful upload.
     */
    private final boolean isPending(Context context, String mac) {
        return preferences(context).getBoolean(prefKey("pending", mac), false);
    }

    /**
     * Message from the last failed upload, load or image check for this device, at most 180
     * characters; empty when none is stored or after a successful save.
     */
    public final String getLastError(Context context, String mac) {
        String string = preferences(context).getString(prefKey("last_error", mac), "");
        return string == null ? "" : string;
    }

    /**
     * When mask has the 2 bit set, mac is replaced by an empty string, so clearProfile falls back
     * to the last MAC stored; marker is not read.
     */
    public static void clearProfile$default(ProfileSync profileSync, Context context, String mac, int mask, Object marker) {
        if ((mask & 2) != 0) {
            mac = "";
        }
        profileSync.clearProfile(context, mac);
    }

    /**
     * Returns the server's profile after a successful upload, or null after storing an error
     * message. name and whatsapp may be null to leave them out of the request, and delete asks the
     * server to drop the image. Nothing is sent when the MAC normalizes to blank.
     */
    public final Profile submitProfile(Context context, String mac, String name, String whatsapp, File image, boolean delete) {
        String normalizedMac = normalizeMac(mac);
        if (StringsKt.isBlank(normalizedMac)) {
            return null;
        }
        if (image != null) {
            if (!image.isFile()) {
                saveError(context, normalizedMac, "Imagem inválida ou maior que 5 MB");
                return null;
            }
            long length = image.length();
            // Accepts 1 to 5242880 bytes (5 MiB) that also decode with usable dimensions; an empty
            // file or one of 5242881 bytes is rejected here.
            if (1 > length || length >= 5242881 || !isValidImage(image)) {
                saveError(context, normalizedMac, "Imagem inválida ou maior que 5 MB");
                return null;
            }
        }
        File pending;
        if (image != null) {
            File prepared;
            try {
                // The image is copied into the cache first, so a later retry still has it even if
                // the caller's file is deleted or changed.
                File target = pendingImageFile(context, normalizedMac);
                copyImage(image, target);
                prepared = target;
            } catch (Throwable th) {
                prepared = null;
            }
            if (prepared == null) {
                instance.saveError(context, normalizedMac, "Não foi possível preparar a imagem para envio");
                return null;
            }
            pending = prepared;
        } else {
            pending = null;
        }
        // The edit is recorded before the upload starts; if the upload fails, the flags stay set
        // and loadProfile resends them through sendPendingUpload.
        SharedPreferences.Editor editor = preferences(context).edit().putString("last_mac", normalizedMac)
                .putBoolean(prefKey("pending", normalizedMac), true).putBoolean(prefKey("pending_delete", normalizedMac), delete)
                .putBoolean(prefKey("pending_image", normalizedMac), pending != null);
        if (name != null) {
            editor.putString(prefKey("pending_name", normalizedMac), StringsKt.trim((CharSequence) name).toString());
        }
        // Only digits are kept, e.g. +1 (555) 010-2000 becomes 15550102000; uploadProfile applies
        // the same filter to the raw value it receives.
        if (whatsapp != null) {
            String whatsappKey = prefKey("pending_whatsapp", normalizedMac);
            StringBuilder digits = new StringBuilder();
            int length = whatsapp.length();
            for (int i = 0; i < length; i++) {
                char ch = whatsapp.charAt(i);
                if (Character.isDigit(ch)) {
                    digits.append(ch);
                }
            }
            editor.putString(whatsappKey, digits.toString());
        }
        // apply writes to disk in the background, but the in-memory preferences already hold these
        // values when saveProfile and clearPending read them.
        editor.apply();
        Profile profile;
        synchronized (lock) {
            ProfileSync profileSync = instance;
            try {
                // uploadProfile gets the raw name and whatsapp and the cache copy of the image,
                // not the caller's file.
                profile = profileSync.uploadProfile(context, normalizedMac, name, whatsapp, pending, delete);
            } catch (IOException e) {
                // passed on unchecked, as the method declares no exceptions
                throw rethrow(e);
            }
            // Pending flags and the cache image are cleared only after success; saveProfile,
            // reached through uploadProfile, has already copied the pending image into the profile
            // file, which needs the flags still set.
            if (profile != null) {
                profileSync.clearPending(context, normalizedMac, delete);
            }
        }
        return profile;
    }

    /**
     * Stores a profile obtained elsewhere, contacting the network only to fetch its image. Returns
     * null and changes nothing while an edit for this MAC is pending, so an unsent local change is
     * not overwritten. name, whatsapp and imageUrl must be non-null.
     */
    public final Profile storeProfile(Context ctx, String mac, String name, String whatsapp, String imageUrl, long updatedAt) throws IOException {
        String normalizedMac = normalizeMac(mac);
        if (StringsKt.isBlank(normalizedMac) || isPending(ctx, normalizedMac)) {
            return null;
        }
        String name2 = StringsKt.trim((CharSequence) name).toString();
        StringBuilder digits = new StringBuilder();
        int length = whatsapp.length();
        for (int i = 0; i < length; i++) {
            char ch = whatsapp.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
        String digitsString = digits.toString();
        // Negative timestamps are raised to 0, e.g. -5 becomes 0.
        Profile profile = new Profile(name2, digitsString, StringsKt.trim((CharSequence) imageUrl).toString(), RangesKt.coerceAtLeast(updatedAt, 0L));
        ProfileSync profileSync = instance;
        synchronized (lock) {
            Context appContext = ctx.getApplicationContext();
            profileSync.saveProfile(appContext, normalizedMac, profile);
        }
        return profile;
    }

    /**
     * A blank MAC falls back to the last MAC saved. While a delete is pending an empty string is
     * returned, so callers do not see an image that is about to be removed.
     */
    public final String getImageUrl(Context context, String mac) {
        SharedPreferences prefs = preferences(context);
        mac = normalizeMac(mac);
        if (StringsKt.isBlank(mac)) {
            String lastMac = prefs.getString("last_mac", "");
            mac = lastMac == null ? "" : lastMac;
        }
        if (StringsKt.isBlank(mac)) {
            return "";
        }
        if (prefs.getBoolean(prefKey("pending_delete", mac), false)) {
            return "";
        }
        String url = prefs.getString(prefKey("image_url", mac), "");
        return url == null ? "" : url;
    }

    /**
     * Returns the local image for the MAC (or the last MAC when blank), or null when a delete is
     * pending, no file exists, or the file fails the size and dimension checks.
     */
    public final File getProfileImage(Context context, String mac) {
        SharedPreferences prefs = preferences(context);
        mac = normalizeMac(mac);
        if (StringsKt.isBlank(mac)) {
            String lastMac = prefs.getString("last_mac", "");
            mac = lastMac == null ? "" : lastMac;
        }
        if (StringsKt.isBlank(mac) || prefs.getBoolean(prefKey("pending_delete", mac), false)) {
            return null;
        }
        File profileFile = profileFile(context, mac);
        if (!profileFile.exists()) {
            // migrate the single-profile image of older versions
            File legacy = legacyProfileFile(context);
            // The legacy file is copied, not moved, and failures are ignored; the check below then
            // decides whether a usable file exists.
            if (legacy.isFile()) {
                long length = legacy.length();
                if (1 <= length && length < 5242881 && isValidImage(legacy)) {
                    try {
                        copyImage(legacy, profileFile);
                    } catch (Throwable th) {
                        // ignored
                    }
                }
            }
        }
        if (!profileFile.isFile()) {
            return null;
        }
        long length2 = profileFile.length();
        boolean isValid = 1 <= length2 && length2 < 5242881 && isValidImage(profileFile);
        if (isValid) {
            return profileFile;
        }
        return null;
    }

    /**
     * Unlike removeCachedProfile, this clears every device: all preferences, every profile_*.jpg
     * in internal files, all temporary profile files in the cache and the legacy image. The MAC is
     * looked up before the preferences are cleared and only picks two files to delete first, which
     * the scans below would also match.
     */
    public final void clearProfile(Context context, String mac) {
        SharedPreferences prefs = preferences(context);
        mac = normalizeMac(mac);
        if (StringsKt.isBlank(mac)) {
            String lastMac = prefs.getString("last_mac", "");
            mac = lastMac == null ? "" : lastMac;
        }
        if (!StringsKt.isBlank(mac)) {
            profileFile(context, mac).delete();
            pendingImageFile(context, mac).delete();
        }
        prefs.edit().clear().apply();
        // listFiles returns null when the directory cannot be read, hence the null checks.
        File[] listFiles = context.getFilesDir().listFiles(ProfileSync::isProfileImageFile);
        if (listFiles != null) {
            for (File file : listFiles) {
                try {
                    file.delete();
                } catch (Throwable th) {
                    // ignored
                }
            }
        }
        File[] listFiles2 = context.getCacheDir().listFiles(ProfileSync::isTemporaryProfileFile);
        if (listFiles2 != null) {
            for (File file2 : listFiles2) {
                try {
                    file2.delete();
                } catch (Throwable th2) {
                    // ignored
                }
            }
        }
        // profile.jpg lacks the underscore after profile, so the scan above does not match it.
        legacyProfileFile(context).delete();
    }

    /**
     * Forgets the downloaded image for one device but keeps pending edits and the last error; with
     * the file and local_version gone, the next saveProfile with a non-blank URL downloads the
     * image again.
     */
    public final void removeCachedProfile(Context context, String mac) {
        SharedPreferences prefs = preferences(context);
        mac = normalizeMac(mac);
        if (StringsKt.isBlank(mac)) {
            String lastMac = prefs.getString("last_mac", "");
            mac = lastMac == null ? "" : lastMac;
        }
        if (StringsKt.isBlank(mac)) {
            return;
        }
        prefs.edit().remove(prefKey("image_url", mac)).remove(prefKey("updated_at", mac)).remove(prefKey("local_version", mac)).apply();
        profileFile(context, mac).delete();
    }

    /**
     * Returns the server profile, or null with the error saved. A pending edit is uploaded first
     * and its reply is used; if that upload fails, the method falls back to fetching get_profile,
     * and the pending edit stays recorded for the next call.
     */
    public final Profile loadProfile(Context context, String mac) throws IOException {
        String normalizedMac = normalizeMac(mac);
        if (StringsKt.isBlank(normalizedMac)) {
            return null;
        }
        Profile profile = null;
        synchronized (lock) {
            ProfileSync profileSync = instance;
            Profile uploaded;
            // pending local changes are sent first; their response replaces the download
            if (profileSync.isPending(context, normalizedMac) && (uploaded = profileSync.sendPendingUpload(context, normalizedMac)) != null) {
                profile = uploaded;
            } else {
                // A blank URL is treated as an unconfigured endpoint and recorded as the error;
                // the MAC is passed as the mac parameter.
                String url = PanelApi.buildRouteUrl("get_profile", MapsKt.mapOf(TuplesKt.to("mac", normalizedMac)));
                if (StringsKt.isBlank(url)) {
                    profileSync.saveError(context, normalizedMac, "Endpoint de perfil não configurado");
                } else {
                    // no-cache, no-store asks caches along the way not to answer from a stored
                    // copy.
                    profile = profileSync.executeRequest(context, normalizedMac, new Request.Builder().url(url).get().header("Cache-Control", "no-cache, no-store").build());
                }
            }
        }
        return profile;
    }

    /**
     * Builds a multipart form with mac, a fresh request_id and only the fields given; the image is
     * sent as profile.jpg with type image/jpeg whatever the file's actual format.
     */
    private final Profile uploadProfile(Context ctx, String mac, String name, String whatsapp, File image, boolean delete) throws IOException {
        // The request_id is made once per call; executeRequest resends this same request on
        // retries, so every attempt carries the same id.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("mac", mac).addFormDataPart("request_id", UUID.randomUUID().toString());
        if (name != null) {
            body.addFormDataPart("nome_cliente", StringsKt.trim((CharSequence) name).toString());
        }
        if (whatsapp != null) {
            StringBuilder digits = new StringBuilder();
            int length = whatsapp.length();
            for (int i = 0; i < length; i++) {
                char ch = whatsapp.charAt(i);
                if (Character.isDigit(ch)) {
                    digits.append(ch);
                }
            }
            String digitsString = digits.toString();
            body.addFormDataPart("whatsapp", digitsString);
        }
        // The field is sent, as the text 1, only when delete is true.
        if (delete) {
            body.addFormDataPart("delete_profile_image", "1");
        }
        if (image != null) {
            body.addFormDataPart("profile_image", "profile.jpg", RequestBody.Companion.create(image, MediaType.Companion.parse("image/jpeg")));
        }
        String url = PanelApi.PanelRoutes.updateProfile();
        if (StringsKt.isBlank(url)) {
            saveError(ctx, mac, "Endpoint de atualização não configurado");
            return null;
        }
        Request request = new Request.Builder().url(url).post(body.build()).header("Cache-Control", "no-cache, no-store").build();
        return executeRequest(ctx, mac, request);
    }

    /**
     * Runs the request up to 3 times and returns the parsed profile on the first success, after
     * saving it through saveProfile; on failure it stores the last error message and returns null.
     * Retries follow HTTP 5xx, 408, 429 and any IOException, with waits of 350 ms and then 700 ms;
     * every other failure ends the loop at once.
     */
    private final Profile executeRequest(Context ctx, String mac, Request request) {
        String error = "Falha de comunicação com o painel";
        for (int attempt = 0; attempt < 3; attempt++) {
            boolean retryable = false;
            try (Response response = getClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                // string() reads the whole body into memory; the response is closed by the
                // try-with-resources.
                String text = body != null ? body.string() : null;
                String raw = text == null ? "" : text;
                raw = StringsKt.trim((CharSequence) raw).toString();
                if (!response.isSuccessful()) {
                    String msg;
                    // The server's msg field is preferred; a body that is not JSON or has no msg
                    // gives a message such as HTTP 404.
                    try {
                        msg = new JSONObject(raw).optString("msg");
                    } catch (Throwable th) {
                        msg = null;
                    }
                    if (msg == null) {
                        msg = "";
                    }
                    if (StringsKt.isBlank(msg)) {
                        msg = "HTTP " + response.code();
                    }
                    error = msg;
                    // server errors, timeouts and rate limits are worth another attempt
                    if (response.code() >= 500 || response.code() == 408 || response.code() == 429) {
                        retryable = true;
                    }
                } else {
                    JSONObject json;
                    try {
                        json = new JSONObject(raw);
                    } catch (Throwable th) {
                        json = null;
                    }
                    // A 2xx reply counts only when status equals ok in any case, e.g. OK;
                    // otherwise its msg or a generic message becomes the error, without a retry.
                    if (json != null && StringsKt.equals(json.optString("status"), "ok", true)) {
                        JSONObject profile = json.optJSONObject("data");
                        // Fields are read from data when present, else from the top level; missing
                        // fields become empty strings and 0.
                        JSONObject data = profile != null ? profile : json;
                        Profile profile2 = new Profile(data.optString("nome_cliente"), data.optString("whatsapp"), data.optString("profile_image_url"), data.optLong("profile_updated_at", 0L));
                        instance.saveProfile(ctx, mac, profile2);
                        return profile2;
                    }
                    String message = json != null ? json.optString("msg") : null;
                    if (message == null) {
                        message = "";
                    }
                    if (StringsKt.isBlank(message)) {
                        message = "Resposta inválida do painel";
                    }
                    error = message;
                }
            } catch (IOException e) {
                // The exception text, or a default, becomes the error, and the attempt is
                // repeated.
                String msg = e.getMessage();
                if (msg == null) {
                    msg = "Falha de rede";
                }
                error = msg;
                retryable = true;
            } catch (Exception e2) {
                // Any other exception ends the loop without a retry.
                String msg = e2.getMessage();
                if (msg == null) {
                    msg = "Falha ao sincronizar perfil";
                }
                error = msg;
                retryable = false;
            }
            // No wait follows the third attempt (attempt 2); leaving the loop here always leads to
            // saving the error.
            if (!retryable || attempt == 2) {
                break;
            }
            try {
                // Linear back-off: 350 ms after the first attempt, 700 ms after the second.
                Thread.sleep(((long) (attempt + 1)) * 350);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and no further attempt is made; the last error is
                // still saved.
                Thread.currentThread().interrupt();
                break;
            }
        }
        saveError(ctx, mac, error);
        return null;
    }

    /**
     * Messages are cut to their first 180 characters, e.g. a 300-character msg keeps 180.
     */
    private final void saveError(Context context, String mac, String message) {
        preferences(context).edit().putString(prefKey("last_error", mac), StringsKt.take(message, 180)).apply();
    }

    /**
     * Rebuilds the recorded edit from preferences and uploads it. The stored name and whatsapp are
     * already trimmed and digit-only, and a null one means that field was not part of the edit.
     */
    private final Profile sendPendingUpload(Context ctx, String mac) throws IOException {
        SharedPreferences prefs = preferences(ctx);
        boolean delete = prefs.getBoolean(prefKey("pending_delete", mac), false);
        boolean replace = prefs.getBoolean(prefKey("pending_image", mac), false);
        File upload = null;
        // The cache image is used only if it still passes the size and dimension checks; a lost or
        // damaged copy is dropped.
        if (replace) {
            File pending = pendingImageFile(ctx, mac);
            if (pending.isFile()) {
                long length = pending.length();
                if (1 <= length && length < 5242881 && instance.isValidImage(pending)) {
                    upload = pending;
                }
            }
        }
        // Clearing pending_image stops saveProfile from copying a missing file and lets the rest
        // of the edit go out without an image.
        if (replace && upload == null) {
            prefs.edit().putBoolean(prefKey("pending_image", mac), false).apply();
        }
        String name = prefs.getString(prefKey("pending_name", mac), null);
        String whatsapp = prefs.getString(prefKey("pending_whatsapp", mac), null);
        Profile profile = uploadProfile(ctx, mac, name, whatsapp, upload, delete);
        if (profile != null) {
            clearPending(ctx, mac, delete);
        }
        return profile;
    }

    /**
     * Marks the edit as sent and removes its saved fields, the last error and the cache image.
     * After a delete, the local profile image is removed as well.
     */
    private final void clearPending(Context context, String mac, boolean delete) {
        preferences(context).edit().putBoolean(prefKey("pending", mac), false).putBoolean(prefKey("pending_delete", mac), false).putBoolean(prefKey("pending_image", mac), false).remove(prefKey("pending_name", mac)).remove(prefKey("pending_whatsapp", mac)).remove(prefKey("last_error", mac)).apply();
        pendingImageFile(context, mac).delete();
        if (delete) {
            profileFile(context, mac).delete();
        }
    }

    /**
     * Stores the server's URL and timestamp, then brings the local image in line: a valid pending
     * image is copied in, a blank URL with no pending image removes the local file, and otherwise
     * the image is downloaded when the local file is not a valid image or its recorded version
     * differs from updatedAt.
     */
    private final void saveProfile(Context context, String mac, Profile profile) {
        SharedPreferences prefs = preferences(context);
        // Together with submitProfile, storing last_mac here lets the blank-MAC fallbacks in
        // getImageUrl, getProfileImage, clearProfile and removeCachedProfile find this device.
        prefs.edit().putString("last_mac", mac).putString(prefKey("image_url", mac), profile.getImageUrl()).putLong(prefKey("updated_at", mac), profile.getUpdatedAt()).remove(prefKey("last_error", mac)).apply();
        File target = profileFile(context, mac);
        File pending = pendingImageFile(context, mac);
        boolean pendingImage = prefs.getBoolean(prefKey("pending_image", mac), false);
        // Read before any copy below, so it holds the version the file had when the method
        // started; 0 when none was recorded.
        long currentVersion = prefs.getLong(prefKey("local_version", mac), 0L);
        // The just-uploaded image is copied straight into the profile file, and local_version is
        // set to the server's updatedAt.
        if (pendingImage && pending.isFile() && isValidImage(pending)) {
            try {
                copyImage(pending, target);
                prefs.edit().putLong(prefKey("local_version", mac), profile.getUpdatedAt()).apply();
            } catch (Throwable th) {
                // ignored
            }
        }
        // A blank URL with a pending image keeps the copied file; without one, the local image and
        // its version are removed.
        if (StringsKt.isBlank(profile.getImageUrl())) {
            if (!pendingImage) {
                target.delete();
                prefs.edit().remove(prefKey("local_version", mac)).apply();
                return;
            }
            return;
        }
        boolean hasValidTarget = target.isFile();
        boolean valid = false;
        if (hasValidTarget) {
            long length = target.length();
            if (1 <= length && length < 5242881 && isValidImage(target)) {
                valid = true;
            }
        }
        // Example: local_version 1700 and updatedAt 1800 cause a download even when the file is
        // valid; equal values with a valid file skip it.
        boolean needsDownload = !valid || currentVersion != profile.getUpdatedAt();
        if (needsDownload) {
            // local_version only moves forward when the download succeeds, so a failed download is
            // tried again on the next save.
            if (downloadImage(context, mac, profile.getImageUrl())) {
                prefs.edit().putLong(prefKey("local_version", mac), profile.getUpdatedAt()).apply();
            }
        }
    }

    /**
     * Downloads to a .part file in the cache and moves it over the profile image only if it passes
     * the checks; returns false on any failure, leaving the current image in place. Every error is
     * caught here, so callers see only true or false.
     */
    private final boolean downloadImage(Context ctx, String mac, String url) {
        try {
            Request request = new Request.Builder().url(url).get().build();
            try (Response response = getClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return false;
                }
                ResponseBody body = response.body();
                // contentLength is -1 when the length is unknown, which passes this early check;
                // the read loop enforces the limit.
                if (body == null || body.contentLength() > 5242880) {
                    return false;
                }
                File output = new File(ctx.getCacheDir(), "profile_download_" + macKey(mac) + ".part");
                boolean tooLarge = false;
                try (InputStream input = body.byteStream(); FileOutputStream output2 = new FileOutputStream(output)) {
                    byte[] buffer = new byte[16384];
                    long total = 0;
                    while (true) {
                        int n = input.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        total += (long) n;
                        // the declared length may be missing or wrong, so the limit is checked while reading
                        if (total > 5242880) {
                            tooLarge = true;
                            break;
                        }
                        output2.write(buffer, 0, n);
                    }
                    output2.flush();
                }
                // An oversized body leaves a partial file, which is deleted here.
                if (tooLarge) {
                    output.delete();
                    return false;
                }
                if (output.isFile()) {
                    long length = output.length();
                    boolean isValid = 1 <= length && length < 5242881 && isValidImage(output);
                    if (isValid) {
                        File target = profileFile(ctx, mac);
                        replaceFile(output, target);
                        return true;
                    }
                }
                output.delete();
                return false;
            }
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Copies through a .tmp file next to the target, validates that copy and only then swaps it in
     * with replaceFile, so an invalid copy leaves the target as it was. Throws IOException when
     * the copy is not a valid image within 5 MiB.
     */
    private final void copyImage(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileInputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(temp)) {
            ByteStreamsKt.copyTo(input, output, 16384);
            output.flush();
        }
        if (isValidImage(temp)) {
            long length = temp.length();
            if (1 <= length && length < 5242881) {
                replaceFile(temp, target);
                return;
            }
        }
        temp.delete();
        throw new IOException("Imagem temporária inválida");
    }

    /**
     * Moves source onto target while keeping the old target as .bak until the new file is in
     * place; on failure the .bak is renamed back and the exception is rethrown.
     */
    private final void replaceFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File backup = new File(target.getParentFile(), target.getName() + ".bak");
        if (backup.exists()) {
            backup.delete();
        }
        // Without an existing target there is nothing to back up, and the restore below is
        // skipped.
        boolean targetExisted = target.exists();
        if (targetExisted && !target.renameTo(backup)) {
            throw new IOException("Não foi possível proteger o cache anterior");
        }
        try {
            // renameTo can fail, for example across file systems; copying with overwrite and then
            // deleting the source is the fallback.
            if (!source.renameTo(target)) {
                FilesKt.copyTo(source, target, true, 8192);
                source.delete();
            }
            // A missing or empty target after the move counts as failure and triggers the restore.
            if (!target.isFile() || target.length() <= 0) {
                throw new IOException("Cache novo inválido");
            }
            backup.delete();
        } catch (Exception throwable) {
            // restore the previous file when the replacement failed
            target.delete();
            if (targetExisted && backup.exists()) {
                backup.renameTo(target);
            }
            throw throwable;
        }
    }

    /**
     * Accepts files of 1 to 5242880 bytes whose decoded bounds are 16 to 12000 pixels per side and
     * at most 40,000,000 pixels in all; e.g. 8000x6000 is rejected at 48,000,000 even though each
     * side fits. A file BitmapFactory cannot decode reports -1 for its dimensions and fails.
     */
    private final boolean isValidImage(File image) {
        if (!image.isFile()) {
            return false;
        }
        long length = image.length();
        boolean withinLimit = 1 <= length && length < 5242881;
        if (!withinLimit) {
            return false;
        }
        try {
            // only the bounds are decoded
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills in outWidth and outHeight without
            // allocating the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.getAbsolutePath(), options);
            return options.outWidth >= 16 && options.outHeight >= 16 && options.outWidth <= 12000 && options.outHeight <= 12000 && (((long) options.outWidth) * options.outHeight) <= 40000000;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Matches per-device images such as profile_aabbccddeeff.jpg.
     */
    private static boolean isProfileImageFile(File file) {
        return StringsKt.startsWith(file.getName(), "profile_", false) && StringsKt.endsWith(file.getName(), ".jpg", false);
    }

    /**
     * Matches cache files for pending uploads, downloads in progress and names starting with
     * profile_upload_; the .tmp file copyImage writes beside a pending image shares its prefix and
     * matches too.
     */
    private static boolean isTemporaryProfileFile(File file) {
        return StringsKt.startsWith(file.getName(), "profile_pending_", false) || StringsKt.startsWith(file.getName(), "profile_download_", false) || StringsKt.startsWith(file.getName(), "profile_upload_", false);
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is erased, so a checked IOException
     * escapes a method that does not declare it. The RuntimeException return type only lets
     * callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Immutable profile value with equality over all four fields. hashCode calls hashCode on each
     * string, so the fields are expected to be non-null, as they are in the values built in this
     * class.
     */
    public static final class Profile {

        private final String imageUrl;

        private final String name;
        private final long updatedAt;

        private final String whatsapp;

        public Profile(String name, String whatsapp, String imageUrl, long updatedAt) {
            this.name = name;
            this.whatsapp = whatsapp;
            this.imageUrl = imageUrl;
            this.updatedAt = updatedAt;
        }

        public final String getName() {
            return this.name;
        }

        public final String getWhatsapp() {
            return this.whatsapp;
        }

        public final String getImageUrl() {
            return this.imageUrl;
        }

        public final long getUpdatedAt() {
            return this.updatedAt;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Profile)) {
                return false;
            }
            Profile profile = (Profile) other;
            return Intrinsics.areEqual(this.name, profile.name) && Intrinsics.areEqual(this.whatsapp, profile.whatsapp) && Intrinsics.areEqual(this.imageUrl, profile.imageUrl) && this.updatedAt == profile.updatedAt;
        }

        @Override
        public int hashCode() {
            return (((((this.name.hashCode() * 31) + this.whatsapp.hashCode()) * 31) + this.imageUrl.hashCode()) * 31) + Long.hashCode(this.updatedAt);
        }

        @Override
        public String toString() {
            return "Profile(name=" + this.name + ", whatsapp=" + this.whatsapp + ", imageUrl=" + this.imageUrl + ", updatedAt=" + this.updatedAt + ")";
        }
    }
}
