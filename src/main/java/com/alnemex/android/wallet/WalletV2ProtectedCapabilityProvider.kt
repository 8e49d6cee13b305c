/*
 * Declares a suspending lookup of a wallet root's experimental capabilities, given its activation
 * state and an optional activation record.
 */
package com.alnemex.android.wallet

interface WalletV2ProtectedCapabilityProvider {
    suspend fun capabilitiesFor(
        walletRootId: String,
        state: WalletV2ExperimentalActivationState,
        record: WalletV2ExperimentalActivationRecord?
    ): Set<WalletV2ExperimentalCapability>
}
