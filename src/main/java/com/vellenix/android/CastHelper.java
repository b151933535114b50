/*
 * Sends a video to a Google Cast receiver and falls back to other routes when that fails. castToTv
 * first calls castMedia, which finds the connected session through currentRemoteClient, builds
 * metadata, picks a MIME type from the URL text and loads a one-item autoplay queue. If castMedia
 * returns false, castToTv either opens the share chooser through shareStream or starts
 * CastConnectActivity through openCastConnect with the media details as extras. The class keeps no
 * state and is used through INSTANCE, and failures to reach the Cast framework end as null or
 * false.
 */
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

    private final String resolveMimeType(String url) {
        // Checks run in the order written and match anywhere in the URL, ignoring case, so the
        // first hit wins. For example a URL containing both .m3u8 and .ts gives
        // application/x-mpegURL, and a URL with none of the listed extensions gives video/mp4.
        return StringsKt.contains(url, ".m3u8", true) ? "application/x-mpegURL" : StringsKt.contains(url, ".mpd", true) ? "application/dash+xml" : StringsKt.contains(url, ".mkv", true) ? "video/x-matroska" : StringsKt.contains(url, ".ts", true) ? "video/mp2t" : StringsKt.contains(url, ".webm", true) ? "video/webm" : StringsKt.contains(url, ".avi", true) ? "video/avi" : "video/mp4";
    }

    public static void openCastConnectDefault(CastHelper castHelper, Activity activity, String title, String subtitle, String url, String poster, boolean live, int mask, Object unused) {
        // Each mask bit swaps one argument for its default before delegating: 2 blanks title, 4
        // blanks subtitle, 8 blanks url, 16 drops poster and 32 clears live. For example mask 24
        // keeps title and subtitle but passes an empty url and a null poster, so openCastConnect
        // adds no extras.
        castHelper.openCastConnect(activity, (mask & 2) != 0 ? "" : title, (mask & 4) != 0 ? "" : subtitle, (mask & 8) == 0 ? url : "", (mask & 16) != 0 ? null : poster, (mask & 32) != 0 ? false : live);
    }

    private final CastSession currentCastSession(Context context) {
        try {
            // Any throwable from the lookup becomes null, so callers treat an unavailable Cast
            // framework the same as having no session.
            return CastContext.getSharedInstance(context.getApplicationContext()).getSessionManager().getCurrentCastSession();
        } catch (Throwable unused) {
            return null;
        }
    }

    private final RemoteMediaClient currentRemoteClient(Context context) {
        try {
            CastSession currentCastSession = currentCastSession(context);
            // A session that exists but is not connected also yields null, which castMedia reports
            // as false without a toast.
            if (currentCastSession == null || !currentCastSession.isConnected()) {
                return null;
            }
            return currentCastSession.getRemoteMediaClient();
        } catch (Throwable unused) {
            return null;
        }
    }

    public final void openCastConnect(Activity activity, String title, String subtitle, String url, String poster, boolean live) {
        try {
            Intent intent = new Intent(activity, CastConnectActivity.class);
            // With a blank url none of the extras are added, so CastConnectActivity receives no
            // media details at all.
            if (!StringsKt.isBlank(url)) {
                intent.putExtra("cast_title", title);
                intent.putExtra("cast_subtitle", subtitle);
                intent.putExtra("cast_url", url);
                intent.putExtra("cast_poster", poster == null ? "" : poster);
                intent.putExtra("cast_live", live);
            }
            activity.startActivity(intent);
        } catch (Throwable unused) {
            Toast.makeText(activity, "Não foi possível abrir o Chromecast", Toast.LENGTH_SHORT).show();
        }
    }

    public final void shareStream(Activity activity, String title, String url) {
        try {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TITLE", title);
            intent.putExtra("android.intent.extra.SUBJECT", title);
            intent.putExtra("android.intent.extra.TEXT", url);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, "Enviar para TV / Chromecast / DLNA"));
        } catch (Throwable unused) {
            Toast.makeText(activity, "Não foi possível abrir transmissor", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A direct cast is tried first. If it fails, share chooses between the system share sheet and the
     * device picker.
     */
    public final void castToTv(Activity activity, String title, String subtitle, String url, String poster, boolean live, boolean share) {
        if (castMedia(activity, title, subtitle, url, poster, live)) {
            return;
        }
        if (share) {
            shareStream(activity, title, url);
        } else {
            Toast.makeText(activity, "Escolha uma TV para conectar", Toast.LENGTH_SHORT).show();
            openCastConnect(activity, title, subtitle, url, poster, live);
        }
    }

    /**
     * Returns true only after the load request has been handed to the receiver client. A blank
     * url, no connected session or any throwable while building or loading returns false, which
     * castToTv uses to pick a fallback; only the no-session case shows no toast.
     */
    public final boolean castMedia(Activity activity, String title, String subtitle, String url, String poster, boolean live) {
        // From here on, mediaUrl replaces url for the empty check, the MIME lookup and the media URL.
        String mediaUrl = StringsKt.trim(url).toString();
        if (StringsKt.isBlank(mediaUrl)) {
            Toast.makeText(activity, "URL inválida", Toast.LENGTH_SHORT).show();
            return false;
        }
        RemoteMediaClient currentRemoteClient = currentRemoteClient(activity);
        if (currentRemoteClient == null) {
            return false;
        }
        try {
            MediaMetadata mediaMetadata = new MediaMetadata(1);
            // A blank title is replaced by a fixed label so the receiver always gets a title
            // string.
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, StringsKt.isBlank(title) ? "MEDIA PLAYER" : title);
            if (!StringsKt.isBlank(subtitle)) {
                mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
            }
            String posterUrl = StringsKt.trim(poster != null ? poster : "").toString();
            if (StringsKt.startsWith(posterUrl, "http://", true) || StringsKt.startsWith(posterUrl, "https://", true)) {
                mediaMetadata.addImage(new WebImage(Uri.parse(posterUrl)));
                mediaMetadata.addImage(new WebImage(Uri.parse(posterUrl)));
            }
            // The type comes from the trimmed mediaUrl. For example a .mp4 URL with live false is
            // sent as buffered video/mp4, while a .m3u8 URL is sent as live even when live is
            // false.
            String resolveMimeType = resolveMimeType(mediaUrl);
            // Live streams and HLS/DASH manifests are sent as live, everything else as buffered
            int streamType = (live || resolveMimeType.equals("application/x-mpegURL") || resolveMimeType.equals("application/dash+xml")) ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
            MediaInfo mediaInfo = new MediaInfo.Builder(mediaUrl).setStreamType(streamType).setContentType(resolveMimeType).setMetadata(mediaMetadata).build();
            MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaInfo).setAutoplay(true).setPreloadTime(0.0d).build();
            // The single item starts at index 0 with repeat mode 0 and no custom data.
            currentRemoteClient.queueLoad(new MediaQueueItem[]{queueItem}, 0, 0, null);
            // Failing to open the controls screen is ignored because the media has already been
            // sent, so the method still returns true.
            try {
                activity.startActivity(new Intent(activity, ExpandedControlsActivity.class));
            } catch (Throwable unused) {
            }
            Toast.makeText(activity, "Transmitindo na TV...", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Throwable th) {
            // A throwable without a message shows the word Chromecast in place of its text.
            Toast.makeText(activity, "Erro ao transmitir: " + (th.getMessage() != null ? th.getMessage() : "Chromecast"), Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
