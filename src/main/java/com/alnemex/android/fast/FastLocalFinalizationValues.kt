package com.alnemex.android.fast

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

// Wallet binding hashes are lowercase SHA-256 hex.
internal val finalizationBindingHashPattern = Regex("^[0-9a-f]{64}$")

// Ids and addresses in finalization records are compared trimmed and lowercased.
internal fun String.normalizedFinalizationValue(): String = trim().lowercase(Locale.ROOT)

internal fun String.sha256Hex(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }

// Only integral JSON numbers count; strings, fractions and absent fields read as null.
internal fun JSONObject.strictPersistedLong(name: String): Long? =
    when (val value = opt(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }
