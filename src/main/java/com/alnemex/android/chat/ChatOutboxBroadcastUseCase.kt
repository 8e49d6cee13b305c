package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.OutboxMessageEntity
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.wallet.DirectChatLocalAuthorityRuntime
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * Broadcasts queued outbox rows one by one. Each row is claimed (pending_local to broadcasting),
 * sent under the wallet's process-owned send authority within [timeoutMillis], and finalized to
 * submitted once its transaction id is attached; read receipts riding on a row are marked sent
 * with it. A row whose attempt fails goes back to pending_local if nothing reached the network,
 * else to pending_verification.
 */
class ChatOutboxBroadcastUseCase(
    context: Context,
    internal val outboxRepository: OutboxRepository,
    internal val messageRepository: MessageRepository,
    internal val sentReadReceiptRepository: SentReadReceiptRepository,
    internal val timeoutMillis: Long = defaultTimeoutMillis,
) {
    private val appContext = context.applicationContext
    private val database: AlneMexDatabase = outboxRepository.operationAuthorityDatabase()
    private val walletRepository = WalletRepository(appContext, database)

    internal suspend fun broadcast(
        messages: List<OutboxMessageEntity>,
        wallet: StoredWallet,
        readReceiptMarkers: Map<Long, PendingReadReceiptOutboxMarker> = emptyMap(),
        deferForInboundQuietWindow: Boolean = false,
        onStatus: (String) -> Unit = {},
        onMessageEvent: suspend (ChatOutboxBroadcastMessageEvent) -> Unit = {},
    ): ChatOutboxBroadcastSummary {
        var sentCount = 0
        var skippedInvalidCount = 0
        var totalFeeSompi = 0uL
        var lastTxId: String? = null
        val completedMarkers = mutableSetOf<Long>()
        val droppedMarkers = mutableSetOf<Long>()
        var finalStatus = "idle"
        for ((index, message) in messages.withIndex()) {
            // Inside the quiet window after an inbound message the row stays queued for a later
            // drain.
            if (deferForInboundQuietWindow && inInboundQuietWindow(message)) {
                onMessageEvent(ChatOutboxBroadcastMessageEvent("message_deferred", message, index))
                continue
            }
            if (!outboxRepository.claimPendingForBroadcast(message.id)) continue
            onStatus("Sende ${index + 1}/${messages.size}")
            onMessageEvent(ChatOutboxBroadcastMessageEvent("message_start", message, index, message.payloadType))
            val outcome = try {
                broadcastClaimed(message, wallet, readReceiptMarkers)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (error: Throwable) {
                onMessageEvent(ChatOutboxBroadcastMessageEvent("message_failed", message, index, message.payloadType, error = error))
                // A rejected payload is dropped, together with the receipts it carried.
                if (error is IllegalArgumentException) {
                    skippedInvalidCount++
                    outboxRepository.delete(message.id)
                    if (readReceiptMarkers.containsKey(message.id)) droppedMarkers += message.id
                }
                finalStatus = "failed"
                continue
            }
            if (outcome == null) {
                finalStatus = "pending_verification"
                continue
            }
            val result = outcome
            sentCount++
            totalFeeSompi += result.feeSompi
            lastTxId = result.txId
            if (readReceiptMarkers.containsKey(message.id)) completedMarkers += message.id
            finalStatus = "submitted"
            onMessageEvent(
                ChatOutboxBroadcastMessageEvent(
                    event = if (result.requiresAcceptanceVerification) "message_sent_pending_indexer" else "message_sent",
                    message = message,
                    index = index,
                    localPayloadType = message.payloadType,
                    txId = result.txId,
                    feeSompi = result.feeSompi,
                    totalInputSompi = result.totalInputSompi,
                    outputAmountSompi = result.outputAmountSompi,
                    feeMultiplier = result.feeMultiplier,
                    utxoCount = result.utxoCount,
                ),
            )
        }
        return ChatOutboxBroadcastSummary(
            requestedCount = messages.size,
            sentCount = sentCount,
            skippedOversizedCount = 0,
            skippedInvalidCount = skippedInvalidCount,
            totalFeeSompi = totalFeeSompi,
            lastTxId = lastTxId,
            completedReceiptMarkerIds = completedMarkers,
            droppedReceiptMarkerIds = droppedMarkers,
            finalStatus = finalStatus,
        )
    }

    /**
     * Null when the attempt timed out or could not be finalized; the row then waits for
     * verification or a later retry.
     */
    private suspend fun broadcastClaimed(
        queuedMessage: OutboxMessageEntity,
        wallet: StoredWallet,
        readReceiptMarkers: Map<Long, PendingReadReceiptOutboxMarker>,
    ): ContextualOutboxBroadcastResult? =
        ProcessOwnedSendAuthority.acquire(database, wallet.address).use { authority ->
            val expectedOwner = authority.token.let {
                ProcessOwnedSendExpectedOwner(it.walletAddress, it.walletBindingHash, it.walletRevision)
            }
            val networkAttemptStarted = Ref.BooleanRef()
            val submittedTxId = Ref.ObjectRef<String?>()
            // A locally tracked row takes the submitted id; a send without a local row drops its
            // outbox row once it is submitted.
            val requiresLocalTxAttach = Ref.BooleanRef().apply { element = true }
            val hasLocalOutboundMessage = Ref.BooleanRef().apply {
                element = messageRepository.hasOutboundMessage(queuedMessage.conversationId, queuedMessage.createdAtMillis)
            }
            val result = try {
                broadcastWithTimeout(
                    useCase = this,
                    authority = authority,
                    wallet = wallet,
                    message = queuedMessage,
                    networkAttemptStarted = networkAttemptStarted,
                    submittedTxId = submittedTxId,
                    database = database,
                    queuedMessage = queuedMessage,
                    expectedOwner = expectedOwner,
                    requiresLocalTxAttach = requiresLocalTxAttach,
                    hasLocalOutboundMessage = hasLocalOutboundMessage,
                )
            } catch (error: Throwable) {
                val status = if (submittedTxId.element == null && !networkAttemptStarted.element) {
                    "pending_local"
                } else {
                    "pending_verification"
                }
                if (error !is CancellationException) updateStatusGuarded(authority, this, queuedMessage.id, status)
                throw error
            }
            if (result == null) {
                updateStatusGuarded(authority, this, queuedMessage.id, "pending_verification")
                return@use null
            }
            val finalized = authority.mutate("outbox_message_finalized") {
                finalizeOutboxBroadcast(
                    message = queuedMessage,
                    database = database,
                    queuedMessage = queuedMessage,
                    expectedOwner = expectedOwner,
                    normalizedResultTxId = result.txId.trim().lowercase(),
                    requiresLocalTxAttach = requiresLocalTxAttach,
                    hasLocalOutboundMessage = hasLocalOutboundMessage,
                    readReceiptMarkers = readReceiptMarkers,
                )
            }
            result.takeIf { finalized }
        }

    private suspend fun inInboundQuietWindow(message: OutboxMessageEntity): Boolean {
        val latestInbound = latestInboundMessageAtMillis(message)
        return latestInbound > 0L && System.currentTimeMillis() - latestInbound < inboundQuietWindowMillis
    }

    internal fun activeBroadcaster(
        authority: ProcessOwnedSendAuthority,
        onNetworkAttemptStarted: (Boolean) -> Unit,
    ): ChatOutboxMessageBroadcaster = TransportStateNotifyingBroadcaster(
        onTransportStateChanged = onNetworkAttemptStarted,
        delegate = ContextualOutboxBroadcaster(
            recentResponseAtMillisProvider = { message -> recentResponseAtMillis(authority, message) },
            walletRepository = walletRepository,
            expectedSenderAddressProvider = { message -> requestExpectedSender(authority, message) },
            operationMayContinue = { gate -> authority.requireCurrent(gate) },
            submissionStateChanged = onNetworkAttemptStarted,
        ),
    )

    /**
     * The row and the wallet owner must still be the ones the broadcast started with.
     */
    internal suspend fun isOutboxBroadcastAdmitted(
        database: AlneMexDatabase,
        queuedMessage: OutboxMessageEntity,
        currentMessage: OutboxMessageEntity,
        expectedOwner: ProcessOwnedSendExpectedOwner,
    ): Boolean {
        if (
            currentMessage.conversationId != queuedMessage.conversationId ||
            currentMessage.payload != queuedMessage.payload ||
            currentMessage.payloadType != queuedMessage.payloadType
        ) {
            return false
        }
        val token = DirectChatLocalAuthorityRuntime.controller
            .captureCurrent(database, expectedOwner.walletAddress) ?: return false
        return token.walletAddress == expectedOwner.walletAddress &&
            token.walletBindingHash == expectedOwner.walletBindingHash &&
            token.walletRevision == expectedOwner.walletRevision
    }

    internal suspend fun recordSubmittedTxId(
        submittedTxId: Ref.ObjectRef<String?>,
        message: OutboxMessageEntity,
        database: AlneMexDatabase,
        queuedMessage: OutboxMessageEntity,
        authority: ProcessOwnedSendAuthority,
        expectedOwner: ProcessOwnedSendExpectedOwner,
        requiresLocalTxAttach: Ref.BooleanRef,
        hasLocalOutboundMessage: Ref.BooleanRef,
        txId: String,
    ): Boolean {
        val normalizedTxId = txId.trim().lowercase()
        // The same id reported twice is recorded once.
        if (submittedTxId.element == normalizedTxId) return true
        return recordSubmittedTxIdRecorded(
            authority = authority,
            submittedTxId = submittedTxId,
            normalizedTxId = normalizedTxId,
            useCase = this,
            message = message,
            database = database,
            queuedMessage = queuedMessage,
            expectedOwner = expectedOwner,
            requiresLocalTxAttach = requiresLocalTxAttach,
            hasLocalOutboundMessage = hasLocalOutboundMessage,
        )
    }

    internal suspend fun recordSubmittedTxIdPersisted(
        message: OutboxMessageEntity,
        database: AlneMexDatabase,
        queuedMessage: OutboxMessageEntity,
        expectedOwner: ProcessOwnedSendExpectedOwner,
        requiresLocalTxAttach: Ref.BooleanRef,
        hasLocalOutboundMessage: Ref.BooleanRef,
        normalizedTxId: String,
    ): Boolean = persistSubmittedTxId(
        message = message,
        database = database,
        queuedMessage = queuedMessage,
        expectedOwner = expectedOwner,
        requiresLocalTxAttach = requiresLocalTxAttach,
        hasLocalOutboundMessage = hasLocalOutboundMessage,
        normalizedTxId = normalizedTxId,
    )

    companion object {
        /**
         * 45 s for one broadcast attempt, submission and indexer check included.
         */
        const val defaultTimeoutMillis = 45_000L
        /**
         * 4 s after an inbound message before a deferrable batch is sent.
         */
        const val inboundQuietWindowMillis = 4_000L

        /**
         * Writes the status only while the authority is still held; a lapsed authority leaves
         * the row as it is.
         */
        internal suspend fun updateStatusGuarded(
            authority: ProcessOwnedSendAuthority,
            useCase: ChatOutboxBroadcastUseCase,
            id: Long,
            status: String,
        ) {
            try {
                authority.mutate("outbox_status_$status") { useCase.outboxRepository.updateStatus(id, status) }
            } catch (_: ProcessOwnedSendAuthorityRejectedException) {
            }
        }
    }
}
