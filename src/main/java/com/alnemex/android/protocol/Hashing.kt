/*
 * Hashes a string's UTF-8 bytes with SHA-256 and returns the 32-byte digest as 64 lowercase hex
 * characters.
 */
package com.alnemex.android.protocol

import java.security.MessageDigest
import kotlin.text.Charsets

object Hashing {
  fun sha256Hex(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return Hex.encode(digest)
  }
}
