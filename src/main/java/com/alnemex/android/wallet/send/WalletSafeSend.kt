/*
 * Raises typed send failures as exceptions and renders byte arrays as hex.
 */
package com.alnemex.android.wallet.send

import java.util.Locale

fun safeSendFail(code: WalletSafeSendFailureCode): Nothing =
    throw WalletSafeSendException(code)

internal fun ByteArray.toLowerHex(): String =
    joinToString(separator = "") { byte ->
        String.format(Locale.US, "%02x", byte.toInt() and 0xff)
    }
