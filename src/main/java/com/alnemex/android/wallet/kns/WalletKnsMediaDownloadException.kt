/*
 * Carries one WalletKnsMediaDownloadFailure as an IOException whose message is that failure's wire
 * value.
 */
package com.alnemex.android.wallet.kns

import java.io.IOException

public class WalletKnsMediaDownloadException(
    public val failure: WalletKnsMediaDownloadFailure,
) : IOException(failure.wireValue) {

    override fun toString(): String =
        "WalletKnsMediaDownloadException(failure=${failure.wireValue}, details=[redacted])"
}
