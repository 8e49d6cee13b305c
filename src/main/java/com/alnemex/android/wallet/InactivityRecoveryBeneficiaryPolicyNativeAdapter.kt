/*
 * Gates native projection of an inactivity-recovery beneficiary policy behind feature flags, then
 * decodes the native string result into a typed projection with the codec. Both entry points check
 * the configuration first, so a disabled setup throws before any native call is made. The
 * projector lambdas default to the native core but can be swapped through the constructor.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore

class InactivityRecoveryBeneficiaryPolicyNativeAdapter(
    private val clearProjector: (ByteArray) -> String = {
        NativeAlneMexCore.projectInactivityRecoveryBeneficiaryPolicyV1(it)
    },
    private val encryptedProjector: (ByteArray, ByteArray) -> String = { bytes, passphrase ->
        NativeAlneMexCore.projectInactivityRecoveryBeneficiaryPolicyEncryptedV1(bytes, passphrase)
    },
) {
    fun projectV1(
        exportBytes: ByteArray,
        configuration: WalletV2FeatureConfiguration,
    ): InactivityRecoveryBeneficiaryPolicyProjectionV1 {
        requireEnabled(configuration)
        return InactivityRecoveryBeneficiaryPolicyCodec.decode(clearProjector(exportBytes))
    }

    fun openAndProjectEncryptedV1(
        exportBytes: ByteArray,
        passphraseBytes: ByteArray,
        configuration: WalletV2FeatureConfiguration,
    ): InactivityRecoveryBeneficiaryPolicyProjectionV1 {
        requireEnabled(configuration)
        return InactivityRecoveryBeneficiaryPolicyCodec.decode(
            encryptedProjector(exportBytes, passphraseBytes),
        )
    }

    // Throws IllegalStateException unless foundation, contract execution and the inactivity vault
    // are all enabled and mainnet transactions are disabled.
    private fun requireEnabled(configuration: WalletV2FeatureConfiguration) {
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.inactivityVaultEnabled &&
                !configuration.mainnetTransactionsEnabled,
        )
    }
}
