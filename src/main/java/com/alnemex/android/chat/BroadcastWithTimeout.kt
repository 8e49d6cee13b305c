/*
 * Sends one outbox message on the IO dispatcher within the use case's timeout and returns null if
 * that time runs out. The Ref holders are shared with the caller, so it can still read whether a
 * network attempt began and which transaction id was recorded, even after a timeout.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.OutboxMessageEntity
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every Ref argument is written only through the callbacks below, so its value outlives both the
 * returned result and a timeout.
 */
internal suspend inline fun broadcastWithTimeout(
    useCase: ChatOutboxBroadcastUseCase,
    authority: ProcessOwnedSendAuthority,
    wallet: StoredWallet,
    message: OutboxMessageEntity,
    networkAttemptStarted: Ref.BooleanRef,
    submittedTxId: Ref.ObjectRef<String?>,
    database: AlneMexDatabase,
    queuedMessage: OutboxMessageEntity,
    expectedOwner: ProcessOwnedSendExpectedOwner,
    requiresLocalTxAttach: Ref.BooleanRef,
    hasLocalOutboundMessage: Ref.BooleanRef,
): ContextualOutboxBroadcastResult? = withTimeoutOrNull(useCase.timeoutMillis) {
    withContext(Dispatchers.IO) {
        // Each time the callback runs, it overwrites networkAttemptStarted, so the last reported
        // value wins.
        val broadcaster = useCase.activeBroadcaster(
            authority = authority,
            onNetworkAttemptStarted = { started -> networkAttemptStarted.element = started },
        )
        broadcaster.broadcast(
            wallet = wallet,
            message = message,
            onSubmittedTxId = { txId ->
                if (
                    !useCase.recordSubmittedTxId(
                        submittedTxId = submittedTxId,
                        message = message,
                        database = database,
                        queuedMessage = queuedMessage,
                        authority = authority,
                        expectedOwner = expectedOwner,
                        requiresLocalTxAttach = requiresLocalTxAttach,
                        hasLocalOutboundMessage = hasLocalOutboundMessage,
                        txId = txId,
                    )
                ) {
                    // When recording returns false, the callback throws IOException, so an id that
                    // could not be attached to the local message ends as an error rather than a
                    // normal result.
                    throw IOException("Submitted transaction id could not be attached to local outbound message.")
                }
            },
        )
    }
}
