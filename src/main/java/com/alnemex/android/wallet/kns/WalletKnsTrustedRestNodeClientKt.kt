/*
 * Reads JSON response fields strictly for the REST node client, and clientFail throws the typed
 * failure that ends every rejected path. Each getter returns null for a missing, JSON-null or
 * wrongly typed value, so the caller chooses which failure to raise.
 */
package com.alnemex.android.wallet.kns

import kotlin.math.floor
import org.json.JSONObject

internal fun JSONObject.requireOnlyKeys(allowed: Set<String>) {
    val keys = keys()
    while (keys.hasNext()) {
        if (keys.next() !in allowed) {
            clientFail(WalletKnsTrustedRestNodeFailure.InvalidResponse)
        }
    }
}

internal fun JSONObject.optionalString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = opt(key) as? String ?: return null
    // Surrounding whitespace is dropped, and a blank string becomes null.
    return value.trim().takeIf(String::isNotEmpty)
}

internal fun JSONObject.strictBoolean(key: String): Boolean? {
    if (!has(key) || isNull(key)) return null
    return opt(key) as? Boolean
}

internal fun JSONObject.strictLongOrNull(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    val value = opt(key) as? Number ?: return null
    val decimal = value.toDouble()
    // Only whole, finite numbers pass; a double such as 5.0 still yields null because its text
    // "5.0" does not parse as a Long.
    if (!decimal.isFinite() || floor(decimal) != decimal) return null
    return value.toString().toLongOrNull()
}

internal fun JSONObject.isAbsent(key: String): Boolean = !has(key) || isNull(key)

internal fun clientFail(
    failure: WalletKnsTrustedRestNodeFailure,
    cause: Throwable? = null,
): Nothing = throw WalletKnsTrustedRestNodeException(failure, cause)
