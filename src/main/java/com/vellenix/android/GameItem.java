/*
 * An immutable record for one scheduled match. It holds league, date and time text, the two teams
 * and their logos, the channel and its logo, a long start value, status, minute and score. The
 * constructor stores each value as given, and `copy` and `copy$default` build new instances
 * instead of changing this one. `equals` and `hashCode` walk all fourteen fields in the same
 * order, so items that are equal also hash equal. `MatchAdapter` reads the getters to fill a match
 * card.
 */
package com.vellenix.android;

import kotlin.jvm.internal.Intrinsics;

public final class GameItem {
    /**
     * Raw channel text that may hold several names separated by commas, bullets, bars or slashes.
     * `MatchAdapter.firstValidName` picks one display name out of it.
     */
    private final String channel;

    private final String channelLogo;

    private final String date;

    private final String homeTeam;

    private final String league;

    private final String leagueLogo;

    private final String minute;

    private final String score;

    /**
     * The only field that is not a String. `equals` compares it as a primitive, and `hashCode`
     * mixes it in through `Long.hashCode`.
     */
    private final long startAtMs;

    private final String status;

    private final String time;

    private final String homeLogo;

    private final String awayLogo;
    private final String awayTeam;

    /**
     * Stores every argument unchecked. Nulls are accepted here, but `hashCode` calls `hashCode()`
     * on each String field, so an item holding a null string throws `NullPointerException` when
     * hashed.
     */
    public GameItem(String league, String date, String time, String homeTeam, String homeLogo, String awayTeam,
            String awayLogo, String channel, String channelLogo, String leagueLogo, long startAtMs, String status,
            String minute, String score) {
        this.league = league;
        this.date = date;
        this.time = time;
        this.homeTeam = homeTeam;
        this.homeLogo = homeLogo;
        this.awayTeam = awayTeam;
        this.awayLogo = awayLogo;
        this.channel = channel;
        this.channelLogo = channelLogo;
        this.leagueLogo = leagueLogo;
        this.startAtMs = startAtMs;
        this.status = status;
        this.minute = minute;
        this.score = score;
    }

    /**
     * Bit n of `mask` means "keep the field from `item`" for the nth parameter, in parameter
     * order: 0x1 is league up to 0x2000 for score. For example, mask 0x3000 keeps item's minute
     * and score and takes the other twelve values from the arguments. The last parameter is
     * ignored.
     */
    public static GameItem copy$default(GameItem item, String league, String date, String time, String homeTeam,
            String homeLogo, String awayTeam, String awayLogo, String channel, String channelLogo, String leagueLogo,
            long startAtMs, String status, String minute, String score, int mask, Object unused) {
        return item.copy((mask & 1) != 0 ? item.league : league, (mask & 2) != 0 ? item.date : date,
                (mask & 4) != 0 ? item.time : time, (mask & 8) != 0 ? item.homeTeam : homeTeam,
                (mask & 0x10) != 0 ? item.homeLogo : homeLogo, (mask & 0x20) != 0 ? item.awayTeam : awayTeam,
                (mask & 0x40) != 0 ? item.awayLogo : awayLogo, (mask & 0x80) != 0 ? item.channel : channel,
                (mask & 0x100) != 0 ? item.channelLogo : channelLogo,
                (mask & 0x200) != 0 ? item.leagueLogo : leagueLogo,
                (mask & 0x400) != 0 ? item.startAtMs : startAtMs, (mask & 0x800) != 0 ? item.status : status,
                (mask & 0x1000) != 0 ? item.minute : minute, (mask & 0x2000) != 0 ? item.score : score);
    }

    /**
     * Always returns a fresh instance built from exactly the given values, never `this`.
     */
    public final GameItem copy(String league, String date, String time, String homeTeam, String homeLogo,
            String awayTeam, String awayLogo, String channel, String channelLogo, String leagueLogo, long startAtMs,
            String status, String minute, String score) {
        return new GameItem(league, date, time, homeTeam, homeLogo, awayTeam, awayLogo, channel, channelLogo,
                leagueLogo, startAtMs, status, minute, score);
    }

    public final String getChannel() {
        return this.channel;
    }

    public final String getDate() {
        return this.date;
    }

    public final String getTime() {
        return this.time;
    }

    /**
     * Compares fields in constructor order and returns false at the first mismatch. `instanceof`
     * also rejects null. `Intrinsics.areEqual` treats two null strings as equal, unlike
     * `hashCode`.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GameItem)) {
            return false;
        }
        GameItem other = (GameItem) o;
        if (!Intrinsics.areEqual(this.league, other.league)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.date, other.date)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.time, other.time)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.homeTeam, other.homeTeam)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.homeLogo, other.homeLogo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.awayTeam, other.awayTeam)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.awayLogo, other.awayLogo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.channel, other.channel)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.channelLogo, other.channelLogo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.leagueLogo, other.leagueLogo)) {
            return false;
        }
        // Compared by value, so two items that differ only in start value are unequal.
        if (this.startAtMs != other.startAtMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.status, other.status)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.minute, other.minute)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.score, other.score)) {
            return false;
        }
        return true;
    }

    public final String getLeague() {
        return this.league;
    }

    public final String getChannelLogo() {
        return this.channelLogo;
    }

    public final String getHomeLogo() {
        return this.homeLogo;
    }

    /**
     * Folds each field's hash as `result * 31 + next`, in the same order `equals` checks them, so
     * equal items give equal hashes. Int overflow simply wraps. Precondition: all String fields
     * are non-null.
     */
    @Override
    public int hashCode() {
        return ((((((((((((this.league.hashCode() * 31 + this.date.hashCode()) * 31 + this.time.hashCode()) * 31
                + this.homeTeam.hashCode()) * 31 + this.homeLogo.hashCode()) * 31 + this.awayTeam.hashCode()) * 31
                + this.awayLogo.hashCode()) * 31 + this.channel.hashCode()) * 31 + this.channelLogo.hashCode()) * 31
                + this.leagueLogo.hashCode()) * 31 + Long.hashCode(this.startAtMs)) * 31 + this.status.hashCode()) * 31
                + this.minute.hashCode()) * 31 + this.score.hashCode();
    }

    public final String getAwayLogo() {
        return this.awayLogo;
    }

    public final String getLeagueLogo() {
        return this.leagueLogo;
    }

    public final String getMinute() {
        return this.minute;
    }

    public final String getScore() {
        return this.score;
    }

    public final long getStartAtMs() {
        return this.startAtMs;
    }

    public final String getStatus() {
        return this.status;
    }

    public final String getHomeTeam() {
        return this.homeTeam;
    }

    public final String getAwayTeam() {
        return this.awayTeam;
    }

    /**
     * Labels fields with words that differ from the field names (`liga` for league, `placar` for
     * score), so log output will not match the getter names.
     */
    @Override
    public String toString() {
        return "JogoItem(liga=" + this.league + ", data=" + this.date + ", hora=" + this.time + ", timeCasa=" + this.homeTeam + ", logoCasa=" + this.homeLogo + ", timeFora=" + this.awayTeam + ", logoFora=" + this.awayLogo + ", canal=" + this.channel + ", logoCanal=" + this.channelLogo + ", logoLiga=" + this.leagueLogo + ", startAtMs=" + this.startAtMs + ", status=" + this.status + ", minuto=" + this.minute + ", placar=" + this.score + ")";
    }
}
