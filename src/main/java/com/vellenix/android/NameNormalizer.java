package com.vellenix.android;

import z1.k_2;

public final class NameNormalizer {
  public static final NameNormalizer instance = new NameNormalizer();

  private NameNormalizer() {}

  /**
   * True only when the second name is non-empty after normalizing and differs from the first. An
   * empty second name never counts as different.
   */
  public final boolean namesDiffer(String name,String other){
    String normalizedName = normalizeName(name);
    String normalizedOther = normalizeName(other);
    return !G1.n_2.u(normalizedOther) && !k_2.a(normalizedName,normalizedOther);
  }
  // Trims, strips a leading "v"/"V" and removes spaces.
  public final String normalizeName(String name){
    return G1.n_2.ab(G1.n_2.b0(G1.n_2.b0(G1.n_2.G0(name == null ? "" : name).toString(),"v"),"V")," ","",false,4,null);
  }
}
