/*
 * Public entry point that hands a configuration and evidence pair to the readiness decision's
 * internal evaluator.
 */
package com.alnemex.android.wallet

object GuardedMainnetReadiness {
    fun evaluate(
        configuration: WalletV2FeatureConfiguration,
        evidence: GuardedMainnetEvidence,
    ): GuardedMainnetReadinessDecision =
        GuardedMainnetReadinessDecision.evaluate(configuration, evidence)
}
