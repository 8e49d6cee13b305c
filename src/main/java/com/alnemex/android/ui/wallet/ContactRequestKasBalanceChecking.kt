/*
 * Suspending balance-check contract; callers may pass a null expected wallet.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletSummary

interface ContactRequestKasBalanceChecking {
    suspend fun check(expectedWallet: WalletSummary?): ContactRequestKasBalanceState
}
