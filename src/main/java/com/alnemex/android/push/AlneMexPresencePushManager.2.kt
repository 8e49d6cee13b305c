package com.alnemex.android.push

import android.content.Context
import android.util.Log
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.protocol.AlneMexReadReceiptState
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException

object AlneMexPresencePushManager {
    private const val TAG = "AlneMexPresencePush"

    // Stages a read-receipt hint for the peer in the retry outbox and, when the
    // claim is ready, attempts delivery right away.
    private suspend fun sendReceiptHintPeerLocked(
        context: Context,
        normalizedPeer: String,
        normalizedTarget: String,
        state: AlneMexReadReceiptState,
        client: PushRegistrationClient,
    ): Boolean {
        val applicationContext = context.applicationContext
        // Refresh before reading the gate so the outbound check sees current availability; when
        // blocked, nothing is staged.
        AlneMexPushAvailabilityRuntime.refresh(applicationContext)
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return false
        }
        val database = AlneMexDatabaseProvider.get(applicationContext)
        val repository = WalletRepository(applicationContext, database)
        val ownerAddress = try {
            repository.loadWallet()?.address
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(TAG, "Unable to stage direct receipt without an active wallet", e)
            null
        } ?: return false
        val token = DirectChatLocalAuthorityRuntime.controller.captureCurrent(database, ownerAddress)
            ?: return false
        // Only the presence of a connected-contact authority matters; its value is unused.
        directAuxiliaryConnectedContactAuthority(applicationContext, normalizedPeer, ownerAddress)
            ?: return false
        val outbox = AlneMexDirectReceiptRetryOutbox(applicationContext)
        val authority = DirectReceiptOwnerAuthority.from(token)
        val claim = when (
            val outcome = outbox.stageAndClaimOutcome(authority, normalizedPeer, normalizedTarget, state)
        ) {
            is DirectReceiptStageOutcome.Ready -> outcome.claim
            // The hint is already durably pending or settled in the outbox, so it counts as
            // handled without sending now.
            DirectReceiptStageOutcome.DurablePendingOrTerminal -> return true
            DirectReceiptStageOutcome.Unavailable -> return false
        }
        // Outcomes after which the hint no longer needs to be retried by the caller.
        val handledOutcomes = setOf(
            DirectReceiptRetryOutcome.Accepted,
            DirectReceiptRetryOutcome.PeerParked,
            DirectReceiptRetryOutcome.Superseded,
        )
        // The fresh claim is passed as initialClaim; the retry path passes null instead.
        return attemptPendingReceiptHint(
            applicationContext,
            repository,
            claim.attempted,
            claim,
            client,
        ) in handledOutcomes
    }

    internal suspend fun retryPendingReceiptHint(
        context: Context,
        pending: PendingDirectReceiptRetry,
        client: PushRegistrationClient = PushRegistrationClient(),
    ): DirectReceiptRetryOutcome =
        attemptPendingReceiptHint(
            context.applicationContext,
            WalletRepository(context.applicationContext),
            pending,
            null,
            client,
        )

    private suspend fun attemptPendingReceiptHint(
        context: Context,
        walletRepository: WalletRepository,
        pending: PendingDirectReceiptRetry,
        initialClaim: DirectReceiptAttemptClaim?,
        client: PushRegistrationClient,
    ): DirectReceiptRetryOutcome =
        DirectChatPeerAuthorityRuntime.withPeerOperation(pending.peerAddress) {
            attemptPendingReceiptHintPeerLocked(context, walletRepository, pending, initialClaim, client)
        }
}
