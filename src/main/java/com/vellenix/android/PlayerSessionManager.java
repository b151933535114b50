/*
 * Tracks up to three ExoPlayer sessions for the whole process in static slots: active, standby and
 * queued. Every method that changes or reads the slots synchronizes on the one shared instance.
 * activate installs a new active session and releases each other tracked player that is a
 * different ExoPlayer. matchSession moves the active session to standby when its URL fits.
 * queueSession parks a session until takeQueuedSession collects it, and the take methods hand a
 * session out and empty its slot. Players are compared with ==, so two sessions that wrap the same
 * ExoPlayer never cause that player to be released.
 */
package com.vellenix.android;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PlayerSessionManager {
    /**
     * An empty slot holds null; each slot holds at most one session.
     */
    private static PlayerSession activeSession;
    public static final PlayerSessionManager instance = new PlayerSessionManager();
    private static PlayerSession queuedSession;
    private static PlayerSession standbySession;

    private PlayerSessionManager() {
    }

    /**
     * Skips the release when the session wraps the very player being installed, so a player handed
     * from one session to the next stays alive.
     */
    private final void releaseIfDifferent(PlayerSession session, ExoPlayer player) {
        if (session != null && session.getPlayer() != player) {
            this.releaseSession(session);
        }

    }

    /**
     * Pauses, stops, clears the playlist and releases, in that order. Any exception is swallowed,
     * so activate still goes on to release the remaining slots.
     */
    private final void releaseSession(PlayerSession session) {
        try {
            session.getPlayer().setPlayWhenReady(false);
            session.getPlayer().stop();
            session.getPlayer().clearMediaItems();
            session.getPlayer().release();
        } catch (Throwable e) {
            // Release failures are ignored
        }

    }

    public final synchronized void activate(PlayerSession session) {
        // All three older slots are checked against the new player before any slot is overwritten.
        // Afterwards only the active slot is non-null.
        this.releaseIfDifferent(activeSession, session.getPlayer());
        this.releaseIfDifferent(standbySession, session.getPlayer());
        this.releaseIfDifferent(queuedSession, session.getPlayer());
        queuedSession = null;
        standbySession = null;
        activeSession = session;
    }

    /**
     * Empties the standby and active slots that wrap player without releasing it. The queued slot
     * is not checked.
     */
    public final synchronized void forgetPlayer(ExoPlayer player) {
        PlayerSession standby = standbySession;
        if ((standby != null ? standby.getPlayer() : null) == player) {
            standbySession = null;
        }

        PlayerSession active = activeSession;
        if ((active != null ? active.getPlayer() : null) == player) {
            activeSession = null;
        }

    }

    /**
     * Returns true when any of the three slots wraps player. An empty slot compares as null, so a
     * null player counts as tracked whenever a slot is empty.
     */
    public final synchronized boolean isPlayerTracked(ExoPlayer player) {
        PlayerSession active = activeSession;
        if ((active != null ? active.getPlayer() : null) != player) {
            PlayerSession standby = standbySession;
            if ((standby != null ? standby.getPlayer() : null) != player) {
                PlayerSession queued = queuedSession;
                if ((queued != null ? queued.getPlayer() : null) != player) {
                    return false;
                }
            }
        }

        return true;
    }

    // A blank URL matches any active session; a matched session moves to standby.
    public final synchronized PlayerSession matchSession(String sourceUrl) {
        PlayerSession active = activeSession;
        if (active == null) {
            return null;
        }

        String trimmedUrl = StringsKt.trim(sourceUrl).toString();
        // Both stored URLs and the argument are trimmed before comparing. Example: with sourceUrl
        // " x " and activeUrl "y", an argument of "x" or " y" matches, while "z" returns null and
        // leaves the active slot as it was.
        if (!StringsKt.isBlank(trimmedUrl) && !Intrinsics.areEqual(StringsKt.trim(active.getSourceUrl()).toString(), trimmedUrl) && !Intrinsics.areEqual(StringsKt.trim(active.getActiveUrl()).toString(), trimmedUrl)) {
            return null;
        }

        // The matched session moves to standby instead of leaving tracking, so isPlayerTracked
        // still reports its player. Any earlier standby session is overwritten without being
        // released.
        activeSession = null;
        standbySession = active;
        return active;
    }

    public final synchronized void queueSession(PlayerSession session) {
        // Only an earlier queued player is released. The active slot is emptied without releasing
        // its player, and standby is emptied only when it wraps the same player as the new
        // session.
        this.releaseIfDifferent(queuedSession, session.getPlayer());
        activeSession = null;
        PlayerSession standby = standbySession;
        if ((standby != null ? standby.getPlayer() : null) == session.getPlayer()) {
            standbySession = null;
        }

        queuedSession = session;
    }

    public final synchronized PlayerSession takeActiveSession() {
        // Hands the session to the caller and empties the slot, so a second call returns null
        // until something is stored again.
        PlayerSession session = activeSession;
        activeSession = null;
        return session;
    }

    public final synchronized PlayerSession takeQueuedSession() {
        // Like takeActiveSession: a second call returns null until queueSession runs again.
        PlayerSession session = queuedSession;
        queuedSession = null;
        return session;
    }

    /**
     * Immutable value of a player, two URLs, a channel name, a logo and a stream id. equals
     * compares all six fields. hashCode calls hashCode on each object field, so it needs all of
     * them non-null.
     */
    public static final class PlayerSession {
        private final ExoPlayer player;
        private final String sourceUrl;
        private final String activeUrl;
        private final String channelName;
        private final String channelLogo;
        private final int streamId;

        public PlayerSession(ExoPlayer player, String sourceUrl, String activeUrl, String channelName, String channelLogo, int streamId) {
            this.player = player;
            this.sourceUrl = sourceUrl;
            this.activeUrl = activeUrl;
            this.channelName = channelName;
            this.channelLogo = channelLogo;
            this.streamId = streamId;
        }

        public final String getActiveUrl() {
            return this.activeUrl;
        }

        public final String getChannelLogo() {
            return this.channelLogo;
        }

        public final String getChannelName() {
            return this.channelName;
        }

        public final ExoPlayer getPlayer() {
            return this.player;
        }

        public final String getSourceUrl() {
            return this.sourceUrl;
        }

        public final int getStreamId() {
            return this.streamId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PlayerSession)) {
                return false;
            }
            PlayerSession session = (PlayerSession) other;
            return Intrinsics.areEqual(this.player, session.player) && Intrinsics.areEqual(this.sourceUrl, session.sourceUrl) && Intrinsics.areEqual(this.activeUrl, session.activeUrl) && Intrinsics.areEqual(this.channelName, session.channelName) && Intrinsics.areEqual(this.channelLogo, session.channelLogo) && this.streamId == session.streamId;
        }

        @Override
        public int hashCode() {
            return ((((this.player.hashCode() * 31 + this.sourceUrl.hashCode()) * 31 + this.activeUrl.hashCode()) * 31 + this.channelName.hashCode()) * 31 + this.channelLogo.hashCode()) * 31 + this.streamId;
        }

        @Override
        public String toString() {
            return "Session(player=" + this.player + ", sourceUrl=" + this.sourceUrl + ", activeUrl=" + this.activeUrl + ", channelName=" + this.channelName + ", channelLogo=" + this.channelLogo + ", streamId=" + this.streamId + ")";
        }
    }
}
