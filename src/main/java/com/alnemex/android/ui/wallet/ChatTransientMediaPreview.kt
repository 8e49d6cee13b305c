package com.alnemex.android.ui.wallet

data class ChatTransientMediaPreview(
  val cacheKey: String,
  val encodedBytes: ByteArray,
  val expiresAtMillis: Long
) {
  // Usable only while unexpired, non-empty and at most 512 KiB.
  fun usableAt(nowMillis: Long): ChatTransientMediaPreview? {
    // A blank key is also rejected, and an expiry equal to now counts as expired.
    if (cacheKey.isBlank() || encodedBytes.isEmpty() || encodedBytes.size > 524_288 || expiresAtMillis <= nowMillis) return null
    return this
  }
}
