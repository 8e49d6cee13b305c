/*
 * Summarizes the result of a balance scan with counts of candidates, due entries, attempts and
 * their outcomes, plus flags for a disabled gate, a reached limit and completion.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceScanReport(
    val candidateCount: Int,
    val dueCount: Int,
    val attemptedCount: Int,
    val successfulCount: Int,
    val unchangedCount: Int,
    val transientFailureCount: Int,
    val invalidCount: Int,
    val notDueCount: Int,
    val gateDisabled: Boolean,
    val limitReached: Boolean,
    val completed: Boolean,
) {
    companion object {
        /**
         * Preset report with every count zero, gateDisabled true, and both limitReached and
         * completed false.
         */
        val Disabled: WalletBalanceScanReport =
            WalletBalanceScanReport(
                candidateCount = 0,
                dueCount = 0,
                attemptedCount = 0,
                successfulCount = 0,
                unchangedCount = 0,
                transientFailureCount = 0,
                invalidCount = 0,
                notDueCount = 0,
                gateDisabled = true,
                limitReached = false,
                completed = false,
            )
    }
}
