/*
 * Groups an activation state with its wallet root id, record, build configuration, protected
 * capabilities and emergency-pause flag.
 */
package com.alnemex.android.wallet

data class WalletV2ExperimentalActivationSnapshot(
    val state: WalletV2ExperimentalActivationState,
    val walletRootId: String?,
    val record: WalletV2ExperimentalActivationRecord?,
    val buildConfiguration: WalletV2FeatureConfiguration,
    val protectedCapabilities: Set<WalletV2ExperimentalCapability>,
    val emergencyMutationPaused: Boolean,
) {
    companion object {
        /**
         * Builds the NoWallet snapshot. Only the build configuration is carried over; id and
         * record are null, there are no protected capabilities, and the pause flag is off.
         */
        fun noWallet(
            buildConfiguration: WalletV2FeatureConfiguration,
        ): WalletV2ExperimentalActivationSnapshot =
            WalletV2ExperimentalActivationSnapshot(
                state = WalletV2ExperimentalActivationState.NoWallet,
                walletRootId = null,
                record = null,
                buildConfiguration = buildConfiguration,
                protectedCapabilities = emptySet(),
                emergencyMutationPaused = false,
            )
    }
}
