/*
 * Four reasons a funding draft can be rejected, carried by the draft exception.
 */
package com.alnemex.android.wallet

internal enum class GuardedMainnetFundingDraftFailure {
    InvalidAmount,
    InvalidFee,
    TotalOverflow,
    InvalidDestination,
}
