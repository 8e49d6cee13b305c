package com.alnemex.android.fast

import java.security.MessageDigest

/**
 * Lowercase hex, two digits per byte, so always 64 characters.
 */
internal fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
