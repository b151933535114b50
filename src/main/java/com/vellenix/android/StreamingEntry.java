/*
 * Holds one streaming provider entry: display name, icon resource, query text, alias list and two
 * mode flags, each final and set once by a constructor. Equality and hashing cover all six fields,
 * so entries with equal contents match in sets and maps.
 */
package com.vellenix.android;

import java.util.ArrayList;
import java.util.Objects;

public final class StreamingEntry {
    private final String provider;
    private final int iconRes;
    private final String providerQuery;
    /**
     * The list is stored as passed in, so later changes to it alter what equals and hashCode see.
     */
    private final ArrayList aliases;
    private final boolean isDoramaMode;
    private final boolean isAnimeMode;

    public StreamingEntry(String provider, int iconRes, String providerQuery, ArrayList aliases, boolean isDoramaMode, boolean isAnimeMode) {
        this.provider = provider;
        this.iconRes = iconRes;
        this.providerQuery = providerQuery;
        this.aliases = aliases;
        this.isDoramaMode = isDoramaMode;
        this.isAnimeMode = isAnimeMode;
    }

    // Bits of the mask select the default for providerQuery, aliases and the two mode flags.
    public StreamingEntry(String provider, int iconRes, String providerQuery, ArrayList aliases, boolean isDoramaMode, boolean isAnimeMode, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // For example mask 12 makes providerQuery equal provider and aliases a new list holding
        // only provider; no bit replaces provider or iconRes.
        this(provider, iconRes, (mask & 4) != 0 ? provider : providerQuery, (mask & 8) != 0 ? kotlin.collections.CollectionsKt.arrayListOf(new String[]{provider}) : aliases, (mask & 16) != 0 ? false : isDoramaMode, (mask & 32) != 0 ? false : isAnimeMode);
    }

    public final ArrayList getAliases() { return this.aliases; }

    public final int getIconRes() { return this.iconRes; }

    public final String getProvider() { return this.provider; }

    public final String getProviderQuery() { return this.providerQuery; }

    public final boolean getIsAnimeMode() { return this.isAnimeMode; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamingEntry)) {
            return false;
        }
        StreamingEntry streamingEntry = (StreamingEntry) obj;
        return Objects.equals(this.provider, streamingEntry.provider) && this.iconRes == streamingEntry.iconRes && Objects.equals(this.providerQuery, streamingEntry.providerQuery) && Objects.equals(this.aliases, streamingEntry.aliases) && this.isDoramaMode == streamingEntry.isDoramaMode && this.isAnimeMode == streamingEntry.isAnimeMode;
    }

    public final boolean getIsDoramaMode() { return this.isDoramaMode; }

    @Override
    public int hashCode() {
        // provider, providerQuery and aliases must be non-null here, since a null in any of them
        // makes this throw a NullPointerException.
        return (((((((((this.provider.hashCode() * 31) + this.iconRes) * 31) + this.providerQuery.hashCode()) * 31) + this.aliases.hashCode()) * 31) + Boolean.hashCode(this.isDoramaMode)) * 31) + Boolean.hashCode(this.isAnimeMode);
    }

    @Override
    public String toString() {
        return "StreamingEntry(provider=" + this.provider + ", iconRes=" + this.iconRes + ", providerQuery=" + this.providerQuery + ", aliases=" + this.aliases + ", isDoramaMode=" + this.isDoramaMode + ", isAnimeMode=" + this.isAnimeMode + ")";
    }
}
