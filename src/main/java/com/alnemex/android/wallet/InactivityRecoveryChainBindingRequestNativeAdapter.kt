/*
 * Gates projection of a chain binding request on wallet feature flags, then passes the export
 * bytes to a projector and decodes the returned string into a request object. Both entry points
 * run the same flag check before calling their projector.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore

/**
 * Adapter over the native bridge that projects chain binding requests.
 *
 * Projection requires the wallet features to be enabled; this adapter does
 * not invoke covenant, transaction, or vault services.
 */
class InactivityRecoveryChainBindingRequestNativeAdapter(
    private val clearProjector: (ByteArray) -> String =
        NativeAlneMexCore::projectInactivityRecoveryChainBindingRequestV1,
    private val encryptedProjector: (ByteArray, ByteArray) -> String =
        NativeAlneMexCore::projectInactivityRecoveryChainBindingRequestEncryptedV1
) {
    fun projectV1(
        exportBytes: ByteArray,
        configuration: WalletV2FeatureConfiguration
    ): InactivityRecoveryChainBindingRequestV1 {
        requireEnabled(configuration)
        return InactivityRecoveryChainBindingRequestV1.decode(clearProjector(exportBytes))
    }

    /**
     * The passphrase bytes go to the projector as given; this method neither copies nor clears
     * them.
     */
    fun openAndProjectEncryptedV1(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
        configuration: WalletV2FeatureConfiguration
    ): InactivityRecoveryChainBindingRequestV1 {
        requireEnabled(configuration)
        return InactivityRecoveryChainBindingRequestV1.decode(
            encryptedProjector(exportBytes, passphraseBytes)
        )
    }

    /**
     * Requires three flags to be on and mainnet transactions to be off; on failure, check throws
     * IllegalStateException before any projector runs.
     */
    private fun requireEnabled(configuration: WalletV2FeatureConfiguration) {
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.inactivityVaultEnabled &&
                !configuration.mainnetTransactionsEnabled
        )
    }
}
