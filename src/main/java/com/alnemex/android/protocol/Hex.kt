/*
 * Converts between bytes and hex text, writing lowercase and reading either case.
 */
package com.alnemex.android.protocol

object Hex {
  fun encode(bytes: ByteArray): String = buildString(bytes.size * 2) {
    for (byte in bytes) {
      // Each byte becomes two nibbles; for -1 (0xFF), ushr 4 then masking with 0xF gives 15, so
      // the output is "ff" with no sign bits.
      append(((byte.toInt() ushr 4) and 0xF).toString(16))
      append((byte.toInt() and 0xF).toString(16))
    }
  }

  fun decode(value: String): ByteArray {
    // Surrounding whitespace is trimmed first; an odd length throws IllegalArgumentException, and
    // a pair that is not a number throws NumberFormatException from toInt.
    val normalized = value.trim()
    require(normalized.length % 2 == 0) { "Hex value must have an even length" }
    return ByteArray(normalized.length / 2) { index ->
      normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
  }
}
