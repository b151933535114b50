/*
 * Formats one byte as two lowercase hex digits and wraps that as a one-argument function, so
 * PanelApi can join HMAC bytes into a hex string.
 */
package com.vellenix.android;

import java.util.Arrays;

import z1.l_2;

final class HexByteFormatter extends l_2 implements y1.l_2 {

   public static final HexByteFormatter INSTANCE = new HexByteFormatter();

   HexByteFormatter() {
      super(1);
   }

   public final CharSequence formatHexByte(byte value) {
      String hex = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
      return hex;
   }

   @Override
   public Object invoke(Object o) {
      return formatHexByte(((Number) o).byteValue());
   }
}
