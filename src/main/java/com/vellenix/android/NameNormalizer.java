/*
 * Compares names after normalizing both the same way through one shared instance.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class NameNormalizer {
  public static final NameNormalizer instance = new NameNormalizer();

  private NameNormalizer() {}

  public final boolean namesDiffer(String name,String other){
    String normalizedName = normalizeName(name);
    String normalizedOther = normalizeName(other);
    // A blank or null second name never counts as different. For example, ("v1.2", "1.2") gives
    // false, ("1.2", "1.3") gives true, and ("1.2", "  ") gives false.
    return !StringsKt.isBlank(normalizedOther) && !Intrinsics.areEqual(normalizedName,normalizedOther);
  }
  // Trims, strips a leading "v"/"V" and removes spaces.
  public final String normalizeName(String name){
    return StringsKt.replace(StringsKt.removePrefix(StringsKt.removePrefix(StringsKt.trim(name == null ? "" : name).toString(), "v"), "V"), " ", "", false);
  }
}
