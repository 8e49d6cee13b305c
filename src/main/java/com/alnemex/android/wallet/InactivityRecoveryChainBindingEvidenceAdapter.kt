/*
 * Checks the wallet feature configuration before handing a raw chain-binding response and its
 * request to the candidate type's decoder.
 */
package com.alnemex.android.wallet

internal object InactivityRecoveryChainBindingEvidenceAdapter {
    fun decodeV1(
        response: String,
        request: InactivityRecoveryChainBindingRequestV1,
        configuration: WalletV2FeatureConfiguration,
    ): InactivityRecoveryChainBindingEvidenceCandidateV1 {
        // Decoding requires the vault features to be enabled and mainnet transactions to be disabled.
        if (
            !configuration.foundationEnabled ||
            !configuration.toccataContractExecutionEnabled ||
            !configuration.inactivityVaultEnabled ||
            configuration.mainnetTransactionsEnabled
        ) {
            // A single disabled feature, or mainnet enabled, stops here before the response is
            // read.
            throw IllegalStateException("Check failed.")
        }
        // The candidate's decode does all parsing, receiving the request alongside the response.
        return InactivityRecoveryChainBindingEvidenceCandidateV1.decode(response, request)
    }
}
