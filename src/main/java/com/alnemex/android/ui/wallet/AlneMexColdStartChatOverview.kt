/*
 * Holds chat overview rows tagged with one wallet address and revision, and checks whether a query
 * targets that same wallet.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.AlneMexChatOverviewRow

data class AlneMexColdStartChatOverview(
    val walletAddress: String,
    val walletRevision: Long,
    val rows: List<AlneMexChatOverviewRow>
) {
    /**
     * Only the argument is normalized, so a stored walletAddress that is not already trimmed and
     * lower-case never matches; a null revision skips the revision check.
     */
    fun matchesWallet(address: String?, revision: Long? = null): Boolean =
        walletAddress == normalizedColdStartWalletAddress(address) &&
            (revision == null || revision == walletRevision)
}

/** Wallet addresses are compared trimmed and lower-case; a blank address matches nothing. */
internal fun normalizedColdStartWalletAddress(address: String?): String? =
    address?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
