/*
 * An IOException carrying a failure kind; its message is that kind's wire string.
 */
package com.alnemex.android.wallet.kns

import java.io.IOException

class WalletKnsImageProviderClientException(
    val failure: WalletKnsImageProviderClientFailure
) : IOException(failure.wireValue) {
    /**
     * Only the failure kind is printed.
     */
    override fun toString(): String =
        "WalletKnsImageProviderClientException(failure=${failure.wireValue}, details=[redacted])"
}
