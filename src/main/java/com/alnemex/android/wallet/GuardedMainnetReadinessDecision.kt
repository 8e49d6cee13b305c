/*
 * Works out which guarded mainnet prerequisites are still unmet. It first collects the satisfied
 * ones from the two feature flags and the evidence booleans, then reports every enum entry not in
 * that set as a blocker. The constructor is private, so decisions come only from the companion's
 * evaluate, which is reached through GuardedMainnetReadiness.
 */
package com.alnemex.android.wallet

class GuardedMainnetReadinessDecision private constructor(
    val blockers: List<GuardedMainnetPrerequisite>,
) {
    /**
     * Ready only when no prerequisite is left blocked, which needs all evidence true and both
     * feature flags on.
     */
    val isReady: Boolean get() = blockers.isEmpty()

    companion object {
        internal fun evaluate(
            configuration: WalletV2FeatureConfiguration,
            evidence: GuardedMainnetEvidence,
        ): GuardedMainnetReadinessDecision {
            val satisfied = buildSet {
                if (configuration.foundationEnabled) add(GuardedMainnetPrerequisite.FoundationGate)
                // The build gate counts only when the foundation flag is also on, so
                // mainnetTransactionsEnabled on its own leaves both gates blocked.
                if (configuration.foundationEnabled && configuration.mainnetTransactionsEnabled) {
                    add(GuardedMainnetPrerequisite.MainnetBuildGate)
                }
                if (evidence.pinnedReproducibleToolchain) {
                    add(GuardedMainnetPrerequisite.PinnedReproducibleToolchain)
                }
                if (evidence.independentSecurityReview) {
                    add(GuardedMainnetPrerequisite.IndependentSecurityReview)
                }
                if (evidence.testnetRecoveryDrill) add(GuardedMainnetPrerequisite.TestnetRecoveryDrill)
                if (evidence.stableRpcIndexer) add(GuardedMainnetPrerequisite.StableRpcIndexer)
                if (evidence.productionTrustRing) add(GuardedMainnetPrerequisite.ProductionTrustRing)
                if (evidence.signedMonotoneTrustConfig) {
                    add(GuardedMainnetPrerequisite.SignedMonotoneTrustConfig)
                }
                if (evidence.secureHighWaterMark) add(GuardedMainnetPrerequisite.SecureHighWaterMark)
                if (evidence.localizedRiskConfirmations) {
                    add(GuardedMainnetPrerequisite.LocalizedRiskConfirmations)
                }
                if (evidence.remoteFundingKillSwitchAvailable) {
                    add(GuardedMainnetPrerequisite.RemoteFundingKillSwitch)
                }
                if (evidence.explicitUserApproval) add(GuardedMainnetPrerequisite.ExplicitUserApproval)
            }
            // Blockers keep enum declaration order. For example, foundation off with all evidence
            // true gives [FoundationGate, MainnetBuildGate].
            return GuardedMainnetReadinessDecision(
                GuardedMainnetPrerequisite.entries.filterNot { it in satisfied },
            )
        }
    }
}
