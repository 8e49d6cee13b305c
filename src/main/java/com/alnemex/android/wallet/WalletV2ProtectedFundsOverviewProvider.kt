/*
 * Declares a suspending lookup of a wallet root's protected-funds overview, which may return null.
 */
package com.alnemex.android.wallet

interface WalletV2ProtectedFundsOverviewProvider {
    suspend fun protectedFundsOverview(walletRootId: String): WalletV2ProtectedFundsOverview?
}
