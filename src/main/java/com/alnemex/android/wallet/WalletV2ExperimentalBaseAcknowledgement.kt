/*
 * Records a base acknowledgement and checks it against the one accepted form: catalog and warning
 * versions 1, every capability included, and loss risk accepted.
 */
package com.alnemex.android.wallet

data class WalletV2ExperimentalBaseAcknowledgement(
    val catalogVersion: Int,
    val warningVersion: Int,
    val capabilities: Set<WalletV2ExperimentalCapability>,
    val acceptsLossRisk: Boolean,
) {
    fun isCurrentAndComplete(): Boolean =
        acceptsLossRisk &&
            catalogVersion == 1 &&
            warningVersion == 1 &&
            capabilities == WalletV2ExperimentalCapability.entries.toSet()

    companion object {
        // Current passes isCurrentAndComplete by construction.
        val Current = WalletV2ExperimentalBaseAcknowledgement(
            catalogVersion = 1,
            warningVersion = 1,
            capabilities = WalletV2ExperimentalCapability.entries.toSet(),
            acceptsLossRisk = true,
        )
    }
}
