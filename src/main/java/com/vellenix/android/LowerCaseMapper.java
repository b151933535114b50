/*
 * Kotlin Function1 singleton that maps a string to its trimmed, lowercase form.
 * MatchRepository.matchKey uses it to transform each part before joining.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;

import kotlin.jvm.functions.Function1;
import java.util.Locale;

import kotlin.jvm.internal.Lambda;

final class LowerCaseMapper extends Lambda
  implements Function1 {
  public static final LowerCaseMapper instance = new LowerCaseMapper();
  LowerCaseMapper() {
    super(1);
  }
  public final CharSequence invoke(String value){
    // Locale.ROOT keeps the lowercase result the same on every device locale, so duplicate keys
    // don't depend on language settings.
    String lower = StringsKt.trim(value).toString().toLowerCase(Locale.ROOT);
    return lower;
  }
  @Override
  public Object invoke(Object p0){
    // Bridge for the generic Function1 interface. A non-String argument throws ClassCastException.
    return invoke((String) p0);
  }
}
