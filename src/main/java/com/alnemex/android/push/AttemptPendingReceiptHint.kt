/*
 * Wraps a pending direct-receipt retry and its attempt claim as a no-argument suspend function, so
 * invoking it runs AlneMexPresencePushManager.attemptPendingReceiptHintPeerLocked with the
 * captured context, repository and client.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.wallet.WalletRepository

private class AttemptPendingReceiptHint(
    private val context: Context,
    private val repository: WalletRepository,
    private val retry: PendingDirectReceiptRetry,
    private val claim: DirectReceiptAttemptClaim,
    private val client: PushRegistrationClient,
) : suspend () -> DirectReceiptRetryOutcome {
    override suspend fun invoke(): DirectReceiptRetryOutcome =
        AlneMexPresencePushManager.attemptPendingReceiptHintPeerLocked(context, repository, retry, claim, client)
}
