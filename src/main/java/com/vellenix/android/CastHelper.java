package com.vellenix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import kotlin.text.StringsKt;

public final class CastHelper {
    public static final CastHelper INSTANCE = new CastHelper();

    private CastHelper() {
    }

    private final String resolveMimeType(String str) {
        // Suffixes are tested in this order and the first match wins. Anything unmatched is sent
        // as video/mp4.
        return StringsKt.contains(str, ".m3u8", true) ? "application/x-mpegURL" : StringsKt.contains(str, ".mpd", true) ? "application/dash+xml" : StringsKt.contains(str, ".mkv", true) ? "video/x-matroska" : StringsKt.contains(str, ".ts", true) ? "video/mp2t" : StringsKt.contains(str, ".webm", true) ? "video/webm" : StringsKt.contains(str, ".avi", true) ? "video/avi" : "video/mp4";
    }

    public static void openCastConnectDefault(CastHelper castHelper, Activity activity, String str, String str2, String str3, String str4, boolean z, int i, Object obj) {
        // Bits 2, 4 and 8 blank title, subtitle and URL, bit 16 drops the poster and bit 32 clears
        // live. For example, mask 8 blanks the URL, so no extras are sent.
        castHelper.openCastConnect(activity, (i & 2) != 0 ? "" : str, (i & 4) != 0 ? "" : str2, (i & 8) == 0 ? str3 : "", (i & 16) != 0 ? null : str4, (i & 32) != 0 ? false : z);
    }

    /**
     * Any failure obtaining the shared CastContext yields null instead of propagating.
     */
    private final CastSession currentCastSession(Context context) {
        try {
            return CastContext.getSharedInstance(context.getApplicationContext()).getSessionManager().getCurrentCastSession();
        } catch (Throwable unused) {
            return null;
        }
    }

    /**
     * A client is returned only for a connected session, so null means nothing can be cast right
     * now.
     */
    private final RemoteMediaClient currentRemoteClient(Context context) {
        try {
            CastSession currentCastSession = currentCastSession(context);
            if (currentCastSession == null || !currentCastSession.isConnected()) {
                return null;
            }
            return currentCastSession.getRemoteMediaClient();
        } catch (Throwable unused) {
            return null;
        }
    }

    public final void openCastConnect(Activity activity, String str, String str2, String str3, String str4, boolean z) {
        try {
            Intent intent = new Intent(activity, CastConnectActivity.class);
            // Extras are attached only when the URL passes this check; otherwise the connect
            // screen opens with none. A null poster is sent as "".
            if (!StringsKt.isBlank(str3)) {
                intent.putExtra("cast_title", str);
                intent.putExtra("cast_subtitle", str2);
                intent.putExtra("cast_url", str3);
                intent.putExtra("cast_poster", str4 == null ? "" : str4);
                intent.putExtra("cast_live", z);
            }
            activity.startActivity(intent);
        } catch (Throwable unused) {
            Toast.makeText(activity, "Não foi possível abrir o Chromecast", 0).show();
        }
    }

    public final void shareStream(Activity activity, String str, String str2) {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TITLE", str);
            intent.putExtra("android.intent.extra.SUBJECT", str);
            intent.putExtra("android.intent.extra.TEXT", str2);
            // Flag 1 grants read URI permission to whichever app receives the share.
            intent.addFlags(1);
            activity.startActivity(Intent.createChooser(intent, "Enviar para TV / Chromecast / DLNA"));
        } catch (Throwable unused) {
            Toast.makeText(activity, "Não foi possível abrir transmissor", 0).show();
        }
    }

    /**
     * A direct cast is tried first. If it fails, z2 chooses between the system share sheet and the
     * device picker.
     */
    public final void castToTv(Activity activity, String str, String str2, String str3, String str4, boolean z, boolean z2) {
        if (castMedia(activity, str, str2, str3, str4, z)) {
            return;
        }
        if (z2) {
            shareStream(activity, str, str3);
        } else {
            Toast.makeText(activity, "Escolha uma TV para conectar", 0).show();
            openCastConnect(activity, str, str2, str3, str4, z);
        }
    }

    public final boolean castMedia(Activity activity, String str, String str2, String str3, String str4, boolean z) {
        // From here on, obj replaces str3 for the empty check, the MIME lookup and the media URL.
        String obj = StringsKt.trim(str3).toString();
        if (StringsKt.isBlank(obj)) {
            Toast.makeText(activity, "URL inválida", 0).show();
            return false;
        }
        RemoteMediaClient currentRemoteClient = currentRemoteClient(activity);
        if (currentRemoteClient == null) {
            return false;
        }
        try {
            MediaMetadata mediaMetadata = new MediaMetadata(1);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, StringsKt.isBlank(str) ? "MEDIA PLAYER" : str);
            if (!StringsKt.isBlank(str2)) {
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, str2);
            }
            String obj2 = StringsKt.trim(str4 != null ? str4 : "").toString();
            if (StringsKt.startsWith(obj2, "http://", true) || StringsKt.startsWith(obj2, "https://", true)) {
                mediaMetadata.addImage(new WebImage(Uri.parse(obj2)));
                mediaMetadata.addImage(new WebImage(Uri.parse(obj2)));
            }
            String resolveMimeType = resolveMimeType(obj);
            // Live streams and HLS/DASH manifests are sent as live (2), everything else as buffered (1)
            int i = (z || resolveMimeType.equals("application/x-mpegURL") || resolveMimeType.equals("application/dash+xml")) ? 2 : 1;
            MediaInfo mediaInfo = new MediaInfo.Builder(obj).setStreamType(i).setContentType(resolveMimeType).setMetadata(mediaMetadata).build();
            // One autoplay item with no preload, started at index 0 with repeat mode 0.
            MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo).setAutoplay(true).setPreloadTime(0.0d).build();
            currentRemoteClient.queueLoad(new MediaQueueItem[]{queueItem}, 0, 0, null);
            // If the expanded controls screen can't open, the cast is kept and still reported as a
            // success.
            try {
                activity.startActivity(new Intent(activity, ExpandedControlsActivity.class));
            } catch (Throwable unused) {
            }
            Toast.makeText(activity, "Transmitindo na TV...", 0).show();
            return true;
        } catch (Throwable th) {
            Toast.makeText(activity, "Erro ao transmitir: " + (th.getMessage() != null ? th.getMessage() : "Chromecast"), 1).show();
            return false;
        }
    }
}
