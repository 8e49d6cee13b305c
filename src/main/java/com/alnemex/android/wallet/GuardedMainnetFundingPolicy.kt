/*
 * Stateless rules for mainnet funding: which operations a kill switch stops, and whether new
 * funding is allowed.
 */
package com.alnemex.android.wallet

object GuardedMainnetFundingPolicy {
    /**
     * Only NewFunding is blocked. Because the when is exhaustive, any newly added operation must
     * be given an effect before the code compiles.
     */
    fun killSwitchEffect(operation: GuardedMainnetOperation): GuardedMainnetFundingSwitchEffect = when (operation) {
        GuardedMainnetOperation.NewFunding -> GuardedMainnetFundingSwitchEffect.BlocksWhenActive
        GuardedMainnetOperation.ExistingContractSpend,
        GuardedMainnetOperation.ExistingContractRecovery,
            -> GuardedMainnetFundingSwitchEffect.UnaffectedRequiresIndependentAuthorization
    }

    /**
     * True only when readiness holds and the switch is off; for example, a ready state with an
     * active switch gives false.
     */
    fun permitsNewFunding(
        readiness: GuardedMainnetReadinessDecision,
        killSwitchActive: Boolean,
    ): Boolean = readiness.isReady && !killSwitchActive
}
