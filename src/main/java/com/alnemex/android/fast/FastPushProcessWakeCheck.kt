package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBinding

/** Checks that push work is still allowed and that the wake ACK is authorized for the ACK wallet. */
internal suspend fun processWakeCheck(
    appContext: Context,
    requiresDirectHandle: Boolean,
    ackWallet: String,
    expectedWalletHandle: ActiveWalletGuardHandle?,
    walletRepository: WalletRepository,
    ackBinding: WalletKasiaReceiveBinding?
): Boolean {
    // Re-evaluated on every wake, before any route lookup.
    if (!FastPushPendingSyncer.pushWorkAllowed(appContext)) return false
    // A failed route lookup counts as an unknown recipient.
    val recipientAddress = runCatching {
        ackBinding?.let { walletRepository.walletV2KasiaReceiveRoute(it) }?.recipientAddress
    }.getOrNull()
    // The caller decides whether a direct handle is required; a null expected handle or binding is
    // passed through unchanged.
    return isFastPushPendingAckAuthorized(
        requiresDirectHandle,
        ackWallet,
        expectedWalletHandle,
        recipientAddress,
        walletRepository.directInviteRecoveryV3CurrentHandle()
    )
}
