/*
 * Models an upload outcome as Accepted, carrying a receipt verification, or Pending; the string
 * form of both variants is a fixed text that omits any data.
 */
package com.alnemex.android.wallet.kns

sealed interface WalletKnsImageProviderUploadResult {
    class Accepted(
        val verification: WalletKnsImageProviderReceiptVerification,
    ) : WalletKnsImageProviderUploadResult {
        override fun toString(): String =
            "WalletKnsImageProviderUploadResult.Accepted([redacted])"
    }

    data object Pending : WalletKnsImageProviderUploadResult {
        override fun toString(): String =
            "WalletKnsImageProviderUploadResult.Pending([redacted])"
    }
}
