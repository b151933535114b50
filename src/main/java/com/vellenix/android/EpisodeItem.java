/*
 * Immutable value holding one episode's season and episode numbers, stream URL, logo and title.
 * equals, hashCode and toString cover all five fields. The second constructor is a
 * default-argument bridge that puts in an empty title.
 */
package com.vellenix.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EpisodeItem {
    private final int episode;
    private final String logo;
    private final int season;
    private final String title;
    private final String url;

    public EpisodeItem(int season, int episode, String url, String logo, String title) {
        this.season = season;
        this.episode = episode;
        this.url = url;
        this.logo = logo;
        this.title = title;
    }

    /**
     * Only mask bit 16, the fifth parameter, is checked: when it is set the title becomes "".
     * Every other argument is passed through as given.
     */
    public EpisodeItem(int season, int episode, String url, String logo, String title, int mask, DefaultConstructorMarker marker) {
        this(season, episode, url, logo, (mask & 16) != 0 ? "" : title);
    }

    /**
     * Two items are equal only when all five fields match. Intrinsics.areEqual treats two nulls as
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EpisodeItem)) {
            return false;
        }
        EpisodeItem episodeItem = (EpisodeItem) obj;
        if (this.season != episodeItem.season) {
            return false;
        }
        if (this.episode != episodeItem.episode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, episodeItem.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.logo, episodeItem.logo)) {
            return false;
        }
        return Intrinsics.areEqual(this.title, episodeItem.title);
    }

    public final int getEpisode() {
        return this.episode;
    }

    public final String getLogo() {
        return this.logo;
    }

    public final int getSeason() {
        return this.season;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public int hashCode() {
        // hashCode calls hashCode on url, logo and title directly, so all three must be non-null
        // here, although equals accepts nulls.
        return (((((this.season * 31) + this.episode) * 31 + this.url.hashCode()) * 31 + this.logo.hashCode()) * 31) + this.title.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("EpisodeItem(season=");
        sb.append(this.season);
        sb.append(", episode=");
        sb.append(this.episode);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", logo=");
        sb.append(this.logo);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(')');
        return sb.toString();
    }
}
