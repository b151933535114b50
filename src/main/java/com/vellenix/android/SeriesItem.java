/*
 * Immutable value for one series entry, holding a name, a logo, a category, a series id and an
 * optional rating. The mask constructor fills an omitted series id with the empty string and an
 * omitted rating with null. equals and hashCode use all five fields.
 */
package com.vellenix.android;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SeriesItem {

    private final String name;
    private final String logo;
    private final String category;
    private final String seriesId;
    /** Nota do TMDB; pode ser null. */
    private final Float tmdbRating;

    public SeriesItem(String name, String logo, String category, String seriesId, Float tmdbRating, int mask, DefaultConstructorMarker marker) {
        // Only bits 8 and 0x10 are checked, so name, logo and category must always be passed.
        // Example: mask 0x18 gives seriesId "" and a null rating.
        this(name, logo, category, (mask & 8) != 0 ? "" : seriesId, (mask & 0x10) != 0 ? null : tmdbRating);
    }

    public SeriesItem(String name, String logo, String category, String seriesId, Float tmdbRating) {
        this.name = name;
        this.logo = logo;
        this.category = category;
        this.seriesId = seriesId;
        this.tmdbRating = tmdbRating;
    }

    public final String getCategory() {
        return this.category;
    }

    public final String getLogo() {
        return this.logo;
    }

    public final String getNome() {
        return this.name;
    }

    public final String getSeriesId() {
        return this.seriesId;
    }

    public final Float getTmdbRating() {
        return this.tmdbRating;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SeriesItem)) {
            return false;
        }
        SeriesItem seriesItem = (SeriesItem) other;
        // Ratings are compared with Float.equals, so two NaN ratings are equal, while 0.0f and
        // -0.0f are not.
        if (!Intrinsics.areEqual(this.name, seriesItem.name) || !Intrinsics.areEqual(this.logo, seriesItem.logo) || !Intrinsics.areEqual(this.category, seriesItem.category) || !Intrinsics.areEqual(this.seriesId, seriesItem.seriesId) || !Intrinsics.areEqual(this.tmdbRating, seriesItem.tmdbRating)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The first four fields are dereferenced, so they must be non-null. Only the rating is
        // null-checked, and it adds 0 when absent.
        int result = (((this.name.hashCode() * 31 + this.logo.hashCode()) * 31 + this.category.hashCode()) * 31 + this.seriesId.hashCode()) * 31;
        Float rating = this.tmdbRating;
        return result + (rating == null ? 0 : rating.hashCode());
    }

    public String toString() {
        // The labels nome and tmdb_rating differ from the field names.
        return "SeriesItem(nome=" + this.name + ", logo=" + this.logo + ", category=" + this.category + ", seriesId=" + this.seriesId + ", tmdb_rating=" + this.tmdbRating + ")";
    }
}
