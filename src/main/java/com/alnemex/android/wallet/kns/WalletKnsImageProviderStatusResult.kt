/*
 * Gives the three outcomes of a provider status query: still pending, accepted with a receipt
 * verification, or authoritatively not accepted. Every variant overrides toString, so log output
 * names only the variant and never its contents.
 */
package com.alnemex.android.wallet.kns

sealed interface WalletKnsImageProviderStatusResult {
    data object Pending : WalletKnsImageProviderStatusResult {
        override fun toString(): String = "WalletKnsImageProviderStatusResult.Pending([redacted])"
    }
    class Accepted(
        val verification: WalletKnsImageProviderReceiptVerification,
    ) : WalletKnsImageProviderStatusResult {
        override fun toString(): String = "WalletKnsImageProviderStatusResult.Accepted([redacted])"
    }
    class NotAccepted(
        val result: WalletKnsMediaAuthoritativeNotAccepted,
    ) : WalletKnsImageProviderStatusResult {
        override fun toString(): String = "WalletKnsImageProviderStatusResult.NotAccepted([redacted])"
    }
}
