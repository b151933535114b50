/*
 * Immutable value for one movie entry: name, logo, url, category and a rating that may be null.
 * equals and hashCode cover all five fields, so two entries with the same values count as equal.
 */
package com.vellenix.android;

import kotlin.jvm.internal.Intrinsics;

public final class MovieItem {
    private final String category;
    private final String logo;
    private final String name;
    private final Float tmdbRating;
    private final String url;

    public MovieItem(String name, String logo, String url, String category, Float tmdbRating) {
        this.name = name;
        this.logo = logo;
        this.url = url;
        this.category = category;
        this.tmdbRating = tmdbRating;
    }

    public MovieItem(String name, String logo, String url, String category, Float tmdbRating, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Kotlin default-argument form: bit 16 of mask marks the rating as omitted and forces
        // null. Mask 16 gives a null rating, and mask 0 keeps the given value; other bits change
        // nothing.
        this(name, logo, url, category, (mask & 16) != 0 ? null : tmdbRating);
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getLogo() {
        return this.logo;
    }

    public final String getName() {
        return this.name;
    }

    public final Float getTmdbRating() {
        return this.tmdbRating;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MovieItem) || !Intrinsics.areEqual(this.name, ((MovieItem) other).name) || !Intrinsics.areEqual(this.logo, ((MovieItem) other).logo) || !Intrinsics.areEqual(this.url, ((MovieItem) other).url) || !Intrinsics.areEqual(this.category, ((MovieItem) other).category) || !Intrinsics.areEqual(this.tmdbRating, ((MovieItem) other).tmdbRating)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // name, logo, url and category must not be null or this throws; only the rating is
        // null-checked, counting as 0.
        int result = ((((((this.name.hashCode() * 31) + this.logo.hashCode()) * 31) + this.url.hashCode()) * 31) + this.category.hashCode()) * 31;
        Float f = this.tmdbRating;
        return result + (f == null ? 0 : f.hashCode());
    }

    @Override
    public String toString() {
        return "MovieItem(nome=" + this.name + ", logo=" + this.logo + ", url=" + this.url + ", category=" + this.category + ", tmdb_rating=" + this.tmdbRating + ')';
    }
}
