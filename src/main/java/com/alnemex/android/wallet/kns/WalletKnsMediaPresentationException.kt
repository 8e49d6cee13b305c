/*
 * IOException carrying a presentation failure, with the wire value as its message; toString shows
 * only that value.
 */
package com.alnemex.android.wallet.kns

import java.io.IOException

internal class WalletKnsMediaPresentationException(
    val failure: WalletKnsMediaPresentationFailure
) : IOException(failure.wireValue) {
    override fun toString(): String =
        "WalletKnsMediaPresentationException(failure=${failure.wireValue}, details=[redacted])"
}
