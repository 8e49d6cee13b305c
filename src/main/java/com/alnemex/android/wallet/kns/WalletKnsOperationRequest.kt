/*
 * Models four KNS wallet operations as a sealed set of immutable data classes, so a `when` over a
 * request must handle every variant; all but SetPrimaryDomain carry maxFeeSompi.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey

sealed interface WalletKnsOperationRequest {
    /**
     * Takes the domain as plain text, with separate commit and reveal amounts, unlike the variants
     * below, which refer to an existing id.
     */
    data class DomainInscribe(
        val domain: String,
        val commitSompi: Long,
        val revealSompi: Long,
        val maxFeeSompi: Long,
    ) : WalletKnsOperationRequest

    data class DomainTransfer(
        val assetId: String,
        val targetAddress: String,
        val maxFeeSompi: Long,
    ) : WalletKnsOperationRequest

    data class ProfileFieldUpdate(
        val assetId: String,
        val key: KnsProfileFieldKey,
        val value: String,
        val maxFeeSompi: Long,
    ) : WalletKnsOperationRequest

    data class SetPrimaryDomain(
        val domainId: String,
    ) : WalletKnsOperationRequest
}
