/*
 * A shared one-argument predicate that returns true when a string has non-whitespace content.
 * ImagePreloader uses it as the filter step of its preload pipeline.
 */
package com.vellenix.android;

import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class NotBlankFunction extends FunctionReferenceImpl implements Function1 {
   public static final NotBlankFunction INSTANCE = new NotBlankFunction();

   public final Boolean invoke(String p1) {
      return !StringsKt.isBlank(p1);
   }

   @Override
   public Object invoke(Object p1) {
      return this.invoke((String)p1);
   }

   NotBlankFunction() {
      // Describes itself as a one-argument reference to StringsKt.isNotBlank.
      super(1, StringsKt.class, "isNotBlank", "isNotBlank(Ljava/lang/CharSequence;)Z", 1);
   }
}
