/*
 * Validates profile display names. Both ends are trimmed of whitespace and non-breaking spaces.
 * normalize then returns null for empty text, control characters, unpaired surrogates, or more
 * than 96 UTF-8 bytes.
 */
package com.alnemex.android.profile

object AlneMexProfileDisplayNamePolicy {
  const val maximumUtf8Bytes: Int = 96

  fun normalize(rawValue: String): String? {
    val trimmed = rawValue.trimProfileWhitespace()
    if (trimmed.isEmpty()) {
      return null
    }
    var index = 0
    while (index < trimmed.length) {
      val value = trimmed[index]
      // C0 controls, DEL and C1 controls are rejected anywhere inside the name, so "A\tB" fails
      // even though "\tAB\t" trims to "AB".
      if (value.code in 0..0x1F || value.code in 0x7F..0x9F) return null
      if (value.isHighSurrogate()) {
        if (index + 1 >= trimmed.length || !trimmed[index + 1].isLowSurrogate()) return null
        index += 2
      } else {
        if (value.isLowSurrogate()) return null
        ++index
      }
    }
    if (trimmed.toByteArray(Charsets.UTF_8).size > maximumUtf8Bytes) {
      return null
    }
    return trimmed
  }

  /**
   * Counts bytes after the same trimming but without validating; for example, "é" counts as 2.
   */
  fun utf8ByteCount(rawValue: String): Int =
    rawValue
      .trimProfileWhitespace()
      .toByteArray(Charsets.UTF_8)
      .size

  // Trims regular whitespace as well as non-breaking spaces from both ends.
  private fun String.trimProfileWhitespace(): String {
    var start = 0
    var end = length - 1
    while (start <= end && (this[start].isWhitespace() || this[start] == '\u00A0')) {
      ++start
    }
    while (end >= start && (this[end].isWhitespace() || this[end] == '\u00A0')) {
      --end
    }
    return substring(start, end + 1)
  }
}
