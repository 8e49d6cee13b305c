/*
 * Represents a decoded status response: Pending with no payload, Receipt wrapping an accepted
 * receipt, or NotAccepted wrapping the provider's proof.
 */
package com.alnemex.android.wallet.kns

sealed interface WalletKnsImageProviderWireStatusResult {
    data object Pending : WalletKnsImageProviderWireStatusResult

    class Receipt(
        val receipt: WalletKnsImageProviderReceipt,
    ) : WalletKnsImageProviderWireStatusResult

    class NotAccepted(
        val proof: WalletKnsImageProviderNotAcceptedProof,
    ) : WalletKnsImageProviderWireStatusResult
}
