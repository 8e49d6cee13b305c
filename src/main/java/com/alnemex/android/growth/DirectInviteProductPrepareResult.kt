package com.alnemex.android.growth

/**
 * Outcome of preparing the invite transaction. Only Prepared holds reserved inputs, which the
 * caller must submit or release.
 */
internal sealed interface DirectInviteProductPrepareResult {
    class Prepared(
        val transaction: DirectInviteProductPreparedTransaction,
    ) : DirectInviteProductPrepareResult

    data object InsufficientFunds : DirectInviteProductPrepareResult
    data object Retryable : DirectInviteProductPrepareResult
    data object SecurityTerminal : DirectInviteProductPrepareResult
}
