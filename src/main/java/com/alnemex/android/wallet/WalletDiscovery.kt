/*
 * Reads a Kaspa address activity response with a byte cap, then parses it as a JSON array. The
 * array must hold exactly one entry for the expected address, and that entry becomes Unused or
 * Used with an optional block time.
 */
package com.alnemex.android.wallet

import org.json.JSONArray
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import kotlin.text.Charsets

internal fun InputStream.readUtf8Limited(maximumBytes: Int): String {
    val output = ByteArrayOutputStream(minOf(maximumBytes, 4096))
    val buffer = ByteArray(4096)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        // The cap counts raw bytes: with maximumBytes 10000, exactly 10000 bytes pass and one more
        // byte throws.
        if (output.size() + count > maximumBytes) throw IOException("Kaspa address activity response is too large")
        output.write(buffer, 0, count)
    }
    return output.toString(Charsets.UTF_8.name())
}

fun parseKaspaAddressActivityResponse(
    responseBody: String,
    expectedAddress: String
): WalletAddressActivity {
    val normalizedAddress = expectedAddress.trim().lowercase(Locale.US)
    val response = JSONArray(responseBody)
    if (response.length() != 1) throw IOException("Invalid Kaspa address activity response")
    val item = response.getJSONObject(0)
    if (!item.getString("address").equals(normalizedAddress, ignoreCase = true)) {
        throw IOException("Mismatched Kaspa address activity response")
    }
    if (!item.getBoolean("active")) return WalletAddressActivity.Unused
    // A missing or null lastTxBlockTime gives Used(null), while a negative value fails require
    // with IllegalArgumentException, not IOException.
    val lastTouchedAt = if (!item.has("lastTxBlockTime") || item.isNull("lastTxBlockTime")) {
        null
    } else {
        item.getLong("lastTxBlockTime").also { require(it >= 0) }
    }
    return WalletAddressActivity.Used(lastTouchedAt)
}
