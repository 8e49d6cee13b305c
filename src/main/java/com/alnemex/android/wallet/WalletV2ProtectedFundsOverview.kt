/*
 * Summarises a wallet root's protected funds and recomputes its totals from the category summaries
 * on every read, without caching.
 */
package com.alnemex.android.wallet

data class WalletV2ProtectedFundsOverview internal constructor(
    val walletRootId: String,
    val categories: List<WalletV2ProtectedFundsCategorySummary>,
    val hasWatchState: Boolean,
    val hasRestoreState: Boolean
) {
    val contractCount: Int get() = categories.sumOf(WalletV2ProtectedFundsCategorySummary::contractCount)
    val activeContractCount: Int get() = categories.sumOf(WalletV2ProtectedFundsCategorySummary::activeContractCount)
    val protectedSompi: ULong get() = categories.fold(0uL) { total, category ->
        val next = total + category.protectedSompi
        // ULong addition wraps silently, so a sum below the previous total signals overflow, and
        // check throws IllegalStateException instead of returning a wrapped amount.
        check(next >= total) { "Protected-funds total overflow" }
        next
    }
}
