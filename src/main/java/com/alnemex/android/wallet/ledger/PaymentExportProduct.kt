/*
 * Renders bytes as lowercase hex, two digits per byte with the high nibble first; for example,
 * 0x0F gives "0f".
 */
package com.alnemex.android.wallet.ledger

internal fun ByteArray.toLowerHex(): String =
    joinToString(separator = "") { byte ->
        val value = byte.toInt() and 0xFF
        "${"0123456789abcdef"[value ushr 4]}${"0123456789abcdef"[value and 0x0F]}"
    }
