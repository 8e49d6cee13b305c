/*
 * Records a balance scan's resume cursor (account, chain, address index), source id, counters and
 * timestamps for one wallet root and compartment. The init block checks all fields when the object
 * is built and passes each violation to malformed.
 */
package com.alnemex.android.wallet.balance

data class WalletBalanceScanState(
    val walletRootId: String,
    val compartment: WalletBalanceCompartment,
    val runGeneration: Long,
    val afterAccount: Int?,
    val afterChain: Int?,
    val afterAddressIndex: Int?,
    val sourceId: String,
    val attemptedCount: Long,
    val failureCount: Long,
    val startedAtMillis: Long,
    val lastCompletedAtMillis: Long?,
    val updatedAtMillis: Long,
) {
    init {
        validateWalletRootId(walletRootId)
        if (runGeneration < 0L) malformed("Run generation must be non-negative")
        // Cursor parts are optional, but when set the account must be 0 to 4 and the chain 0 or 1.
        // For example, afterChain = 2 is rejected.
        if (afterAccount != null && afterAccount !in 0..4) {
            malformed("Account cursor is outside the supported range")
        }
        if (afterChain != null && afterChain !in 0..1) {
            malformed("Chain cursor is outside the supported range")
        }
        // Since Int.MAX_VALUE is the upper bound of Int, only negative indices fail here.
        if (afterAddressIndex != null && afterAddressIndex !in 0..Int.MAX_VALUE) {
            malformed("Address cursor is outside the supported range")
        }
        if (!sourceIdPattern.matches(sourceId)) {
            malformed("Source id must be a fixed local identifier")
        }
        // Failures cannot exceed attempts: 3 attempts with 4 failures is rejected, while equal
        // counts pass.
        if (attemptedCount < 0L || failureCount < 0L || failureCount > attemptedCount) {
            malformed("Scan counters are inconsistent")
        }
        if (startedAtMillis < 0L || updatedAtMillis < startedAtMillis) {
            malformed("Scan state times are inconsistent")
        }
        // A completion time must lie between the start and update times. With start 100 and update
        // 200, a completion of 250 fails.
        if (
            lastCompletedAtMillis != null &&
            (lastCompletedAtMillis < startedAtMillis || lastCompletedAtMillis > updatedAtMillis)
        ) {
            malformed("Scan completion time is inconsistent")
        }
    }
}
