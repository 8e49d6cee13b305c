/*
 * Maps an activation state to the experimental capabilities granted for a wallet root.
 */
package com.alnemex.android.wallet

object ConservativeWalletV2ProtectedCapabilityProvider : WalletV2ProtectedCapabilityProvider {
    override suspend fun capabilitiesFor(
        walletRootId: String,
        state: WalletV2ExperimentalActivationState,
        record: WalletV2ExperimentalActivationRecord?,
    ): Set<WalletV2ExperimentalCapability> {
        WalletV2ExperimentalActivationRecord.rootTag(walletRootId)
        return when (state) {
            // An integrity failure yields every capability, whatever the record holds.
            WalletV2ExperimentalActivationState.IntegrityFailure -> WalletV2ExperimentalCapability.entries.toSet()
            // Active grants only the capabilities the record accepts, so a null record yields an
            // empty set.
            WalletV2ExperimentalActivationState.Active -> WalletV2ExperimentalCapability.entries
                .filterTo(mutableSetOf()) { capability -> record?.accepts(capability) == true }
            // Without a wallet or activation, nothing is granted.
            WalletV2ExperimentalActivationState.NoWallet,
            WalletV2ExperimentalActivationState.Inactive -> emptySet()
        }
    }
}
