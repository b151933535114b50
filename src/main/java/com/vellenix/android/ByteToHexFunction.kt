/*
 * Formats a number as a two-digit lowercase hex string after narrowing it to a byte, so 300
 * becomes 44 and prints "2c", and -1 prints "ff".
 */
package com.vellenix.android

internal object ByteToHexFunction : (Number) -> CharSequence {
    override fun invoke(value: Number): CharSequence = String.format("%02x", value.toByte())
}
