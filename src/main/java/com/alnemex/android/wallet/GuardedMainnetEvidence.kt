/*
 * Ten independent yes/no readiness flags for guarded mainnet use, kept in a data class so copies
 * can change single flags.
 */
package com.alnemex.android.wallet

data class GuardedMainnetEvidence(
    val pinnedReproducibleToolchain: Boolean,
    val independentSecurityReview: Boolean,
    val testnetRecoveryDrill: Boolean,
    val stableRpcIndexer: Boolean,
    val productionTrustRing: Boolean,
    val signedMonotoneTrustConfig: Boolean,
    val secureHighWaterMark: Boolean,
    val localizedRiskConfirmations: Boolean,
    val remoteFundingKillSwitchAvailable: Boolean,
    val explicitUserApproval: Boolean,
) {
    companion object {
        /**
         * Every flag is false here, so a copy with only some flags set still leaves the rest
         * false.
         */
        val Dormant = GuardedMainnetEvidence(false, false, false, false, false, false, false, false, false, false)
    }
}
