package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.wallet.ActiveWalletGuardHandle
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBinding

/** Checks that push work is still allowed and that the direct wake ACK is authorized for the local wallet. */
internal suspend fun ackDirectWakeCheck(
    appContext: Context,
    localWallet: String,
    walletHandle: ActiveWalletGuardHandle,
    walletRepository: WalletRepository,
    ackBinding: WalletKasiaReceiveBinding
): Boolean {
    // Checked before any repository lookup, so a wake arriving while push work is disallowed does
    // no further work.
    if (!FastPushPendingSyncer.pushWorkAllowed(appContext)) return false
    // A failed route lookup counts as an unknown recipient.
    val recipientAddress = runCatching {
        walletRepository.walletV2KasiaReceiveRoute(ackBinding)?.recipientAddress
    }.getOrNull()
    // Unlike processWakeCheck, a direct handle is always required here.
    return isFastPushPendingAckAuthorized(
        true,
        localWallet,
        walletHandle,
        recipientAddress,
        walletRepository.directInviteRecoveryV3CurrentHandle()
    )
}
