package com.vellenix.android;

import java.util.Locale;

import z1.k_2;
import z1.l_2;

/**
 * Per-part transform used by matchKey. Locale.ROOT keeps the keys the same whatever the device
 * language.
 */
final class LowerCaseMapper extends l_2
  implements y1.l_2 {
  public static final LowerCaseMapper instance = new LowerCaseMapper();
  LowerCaseMapper() {
    super(1);
  }
  public final CharSequence invoke(String value){
    String lower = G1.n_2.G0(value).toString().toLowerCase(Locale.ROOT);
    k_2.d(lower, "toLowerCase(...)");
    return lower;
  }
  @Override
  public Object invoke(Object p0){
    return invoke((String) p0);
  }
}
