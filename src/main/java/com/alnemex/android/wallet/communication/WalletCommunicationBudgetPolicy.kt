/*
 * Holds the four sompi thresholds used by the evaluator's status ladder. They must rise strictly
 * from minimum to maximum. validatedOrNull returns the policy itself or null, and Standard passes
 * it.
 */
package com.alnemex.android.wallet.communication

data class WalletCommunicationBudgetPolicy(
    val minimumOperationalSompi: Long,
    val lowWatermarkSompi: Long,
    val targetSompi: Long,
    val maximumSompi: Long
) {
    /**
     * Every gap is strict, so equal thresholds fail. The maximum may equal the 1,000,000,000 cap
     * but not exceed it.
     */
    fun validatedOrNull(): WalletCommunicationBudgetPolicy? =
        takeIf {
            minimumOperationalSompi > 0L &&
                minimumOperationalSompi < lowWatermarkSompi &&
                lowWatermarkSompi < targetSompi &&
                targetSompi < maximumSompi &&
                maximumSompi <= MaximumAllowedBudgetSompi
        }

    companion object {
        const val MaximumAllowedBudgetSompi = 1_000_000_000L
        val Standard = WalletCommunicationBudgetPolicy(
            minimumOperationalSompi = 10_000_000L,
            lowWatermarkSompi = 20_000_000L,
            targetSompi = 50_000_000L,
            maximumSompi = 100_000_000L
        )
    }
}
