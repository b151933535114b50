/*
 * Formats one byte as exactly two lowercase hex digits; PanelSessionManager calls toHex on the
 * shared instance, and invoke lets the same object act as a Kotlin one-argument function.
 */
package com.vellenix.android;

import kotlin.jvm.functions.Function1;
import java.util.Arrays;

import kotlin.jvm.internal.Lambda;

final class HexByteFormatter extends Lambda implements Function1 {
   public static final HexByteFormatter instance = new HexByteFormatter();

   HexByteFormatter() {
      super(1);
   }

   public final CharSequence toHex(byte it) {
      String format = "%02x";
      Object[] args = new Object[]{it};
      // %x prints a negative Byte as its unsigned value and %02 pads to two digits, so -1 gives
      // "ff", 10 gives "0a" and 127 gives "7f".
      String hex = String.format(format, Arrays.copyOf(args, args.length));
      return hex;
   }

   @Override
   public Object invoke(Object o) {
      return toHex(((Number) o).byteValue());
   }
}
