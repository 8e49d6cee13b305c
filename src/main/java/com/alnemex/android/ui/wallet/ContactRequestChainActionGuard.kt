package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Runs [action] as a single-flight chain action guarded by [latch] and the KAS balance check.
 */
internal fun contactRequestChainActionGuard(
    latch: ContactRequestChainActionInFlightLatch,
    wallet: WalletSummary,
    kasBalanceChecker: ContactRequestKasBalanceChecking,
    onKasBalanceBlocked: (ContactRequestKasBalanceState) -> Unit,
    onInFlightChanged: (Boolean) -> Unit,
    action: suspend () -> Unit,
): suspend CoroutineScope.() -> Unit = {
    runSingleFlightContactRequestChainAction(
        latch,
        wallet,
        kasBalanceChecker,
        onKasBalanceBlocked,
        onInFlightChanged,
        action,
    )
}
