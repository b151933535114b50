/*
 * Immutable value for one catalog category, holding an id, a display name, an item count and a
 * sort position. The mask constructor fills in omitted arguments, with total defaulting to 0 and
 * position to Integer.MAX_VALUE. copy$default keeps the current value of each masked field.
 * buildKey builds a trimmed identity string, while equals and hashCode compare all four fields
 * untrimmed.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CatalogCategory {

    /**
     * hashCode and buildKey dereference both strings, so id and name must be non-null.
     */
    private final String categoryId;
    private final String categoryName;
    /** Total de itens da categoria; 0 quando não informado. */
    private final int total;
    /** Posição da categoria; {@link Integer#MAX_VALUE} quando não informada. */
    private final int position;

    public CatalogCategory(String categoryId, String categoryName, int total, int position, int mask, DefaultConstructorMarker marker) {
        // Only bits 4 and 8 are checked, so id and name are always required. Example: mask 12
        // builds (id, name, 0, Integer.MAX_VALUE).
        this(categoryId, categoryName, (mask & 4) != 0 ? 0 : total, (mask & 8) != 0 ? Integer.MAX_VALUE : position);
    }

    public CatalogCategory(String categoryId, String categoryName, int total, int position) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.total = total;
        this.position = position;
    }

    public final String getId() {
        return this.categoryId;
    }

    public final String getName() {
        return this.categoryName;
    }

    public final int getTotal() {
        return this.total;
    }

    public final String buildKey() {
        // A whitespace-only id counts as blank. Example: id " 7 " with name "News " gives
        // "id:7|name:News", and a blank id gives "name:News". The name stays in the key even when
        // an id exists, so the same id with different names gives different keys.
        if (!StringsKt.isBlank(this.categoryId)) {
            return "id:" + StringsKt.trim(this.categoryId).toString() + "|name:" + StringsKt.trim(this.categoryName).toString();
        }
        return "name:" + StringsKt.trim(this.categoryName).toString();
    }

    public final CatalogCategory copy(String categoryId, String categoryName, int total, int position) {
        return new CatalogCategory(categoryId, categoryName, total, position);
    }

    public static CatalogCategory copy$default(CatalogCategory catalogCategory, String newId, String newName, int newTotal, int newPosition, int mask, Object marker) {
        // Each set bit keeps the existing field (1 id, 2 name, 4 total, 8 position). Example: mask
        // 5 keeps the id and total and takes the new name and position.
        String categoryId = (mask & 1) != 0 ? catalogCategory.categoryId : newId;
        String categoryName = (mask & 2) != 0 ? catalogCategory.categoryName : newName;
        int total = (mask & 4) != 0 ? catalogCategory.total : newTotal;
        int position = (mask & 8) != 0 ? catalogCategory.position : newPosition;
        return catalogCategory.copy(categoryId, categoryName, total, position);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CatalogCategory)) {
            return false;
        }
        CatalogCategory catalogCategory = (CatalogCategory) other;
        // Raw values are compared here, so " News" and "News" are unequal even though buildKey
        // trims both to the same text.
        if (!Intrinsics.areEqual(this.categoryId, catalogCategory.categoryId) || !Intrinsics.areEqual(this.categoryName, catalogCategory.categoryName) || this.total != catalogCategory.total || this.position != catalogCategory.position) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Combines the fields with the usual 31 multiplier, adding the ints directly. Unlike
        // buildKey, no trimming is done.
        return (((((this.categoryId.hashCode() * 31) + this.categoryName.hashCode()) * 31) + this.total) * 31) + this.position;
    }

    public String toString() {
        return "CatalogCategory(id=" + this.categoryId + ", name=" + this.categoryName + ", total=" + this.total + ", position=" + this.position + ")";
    }
}
