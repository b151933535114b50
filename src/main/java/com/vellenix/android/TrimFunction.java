/*
 * A shared one-argument function that returns a string with leading and trailing whitespace
 * removed. ImagePreloader uses it to normalize URLs before they are filtered and deduplicated.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class TrimFunction extends FunctionReferenceImpl implements Function1 {
   public static final TrimFunction INSTANCE = new TrimFunction();

   public final String invoke(String p1) {
      return StringsKt.trim(p1).toString();
   }

   @Override
   public Object invoke(Object p1) {
      return this.invoke((String)p1);
   }

   TrimFunction() {
      // Describes itself as a one-argument reference to StringsKt.trim.
      super(1, StringsKt.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);
   }
}
