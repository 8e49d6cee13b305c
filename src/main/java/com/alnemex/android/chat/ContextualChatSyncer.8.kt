package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.growth.DirectInviteProductOwnerIngressResult
import com.alnemex.android.growth.DirectInviteRecoveryV3OwnerIngressCoordinator
import com.alnemex.android.growth.DirectInviteRecoveryV3VaultStoreProvider
import com.alnemex.android.growth.GrowthAppGateBridge
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale

class ContextualChatSyncer internal constructor(
    private val database: AlneMexDatabase,
    private val walletRepository: WalletRepository,
    private val appContext: Context?,
) {
    private val activeQuotedTargetBackfills = mutableSetOf<String>()

    /**
     * Ingests one contextual message and returns the rows inserted. For a newly inserted inbound
     * reply whose quoted message is missing locally, the count also includes the fetched quoted
     * message.
     */
    private suspend fun ingestContextualAndBackfillQuotedTarget(
        ingestor: ContextualMessageLocalIngestor,
        message: IndexerContextualMessage,
        wallet: StoredWallet,
        walletAddress: String,
        canonicalPeerAddress: String?,
        direction: String,
        expectedRecipientAddress: String? = null,
        directDecryption: DirectChatReceiveDecryption? = null,
        requireDecryptableBeforePersist: Boolean = false,
        peerScopeIsCurrent: () -> Boolean = { true },
        knownProcessedWithoutStableMessageTxIds: Set<String> = emptySet(),
        processedWithoutStableMessageTxIds: MutableSet<String>? = null,
    ): Int {
        // The peer-scope check is repeated before each step that can suspend or write, so work for
        // a peer that is no longer current is not persisted.
        requirePeerScopeCurrent(peerScopeIsCurrent)
        val indexerTxId = message.txId.trim().lowercase(Locale.US)
        val messageDao = MessageRepository(database)
        val expectedProcessedWithoutStableMessage =
            indexerTxId in knownProcessedWithoutStableMessageTxIds ||
                processedWithoutStableMessageTxIds?.contains(indexerTxId) == true
        if (!messageDao.shouldProcessIndexerTxId(
                indexerTxId = indexerTxId,
                expectedProcessedWithoutStableMessage =
                    expectedProcessedWithoutStableMessage,
            )
        ) {
            return 0
        }
        if (direction.trim().lowercase(Locale.ROOT) == "inbound") {
            requirePeerScopeCurrent(peerScopeIsCurrent)
            when (interceptDirectInviteOwnerHandoff(message, wallet)) {
                DirectInviteHandoffOutcome.NotIntercepted -> {}
                // Nothing is recorded for a deferred handoff, so this tx id is not marked as
                // processed without a stable message.
                DirectInviteHandoffOutcome.Deferred -> return 0
                DirectInviteHandoffOutcome.Processed -> {
                    // The handoff stores no chat message, so the id is recorded as processed
                    // without one. Later passes can then report that state to
                    // shouldProcessIndexerTxId.
                    processedWithoutStableMessageTxIds?.add(indexerTxId)
                    return 0
                }
            }
        }
        val inboundDecryption =
            if (direction.trim().lowercase(Locale.ROOT) == "inbound") {
                directDecryption ?: directReceiveDecryption(
                    message = message,
                    wallet = wallet,
                    expectedRecipientAddress = expectedRecipientAddress,
                )
            } else {
                null
            }
        // An inbound message that cannot be decrypted is never handed to the ingestor.
        if (direction.trim().lowercase(Locale.ROOT) == "inbound" && inboundDecryption == null) {
            return 0
        }
        requirePeerScopeCurrent(peerScopeIsCurrent)
        val inserted = ingestor.ingestWithOutcome(
            message = message,
            walletAddress = walletAddress,
            canonicalPeerAddress = canonicalPeerAddress,
            direction = direction,
            network = directChatCoreNetwork(wallet.network),
            normalizedPayload = inboundDecryption?.normalizedPayload,
            requireDecryptableBeforePersist = requireDecryptableBeforePersist,
        ).also {
            requirePeerScopeCurrent(peerScopeIsCurrent)
            // A processed message that left no stable row is recorded so later passes treat it as
            // already handled.
            if (it.processed &&
                !MessageRepository(database).hasStableMessageForIndexerTxId(indexerTxId) &&
                processedWithoutStableMessageTxIds != null
            ) {
                processedWithoutStableMessageTxIds.add(indexerTxId)
            }
        }.inserted
        // Quoted-target backfill only runs for inbound messages that inserted at least one row.
        if (direction.trim().lowercase(Locale.ROOT) != "inbound" || inserted == 0) return inserted

        val stored = database.messageDao().getByTxId(indexerTxId)
        val quotedTxId = quotedReplyTargetTxId(stored?.payload) ?: return inserted
        val localQuotedTarget = database.messageDao().getByTxId(quotedTxId)
        if (localQuotedTarget != null) return inserted
        // Only one backfill per quoted target runs at a time.
        synchronized(activeQuotedTargetBackfills) {
            // If add returns false, another call is already fetching this target. The finally
            // block releases the entry even when the sync throws.
            if (!activeQuotedTargetBackfills.add(quotedTxId)) return inserted
        }
        return try {
            val lookupAddress =
                canonicalPeerAddress?.trim()?.takeIf { it.isNotEmpty() } ?: message.sender.trim()
            if (lookupAddress.isEmpty()) {
                inserted
            } else {
                inserted + syncExactContextualTarget(
                    wallet = wallet,
                    peerAddress = lookupAddress,
                    targetTxId = quotedTxId,
                ).inserted
            }
        } finally {
            synchronized(activeQuotedTargetBackfills) {
                activeQuotedTargetBackfills.remove(quotedTxId)
            }
        }
    }

    private fun interceptDirectInviteOwnerHandoff(
        message: IndexerContextualMessage,
        wallet: StoredWallet,
    ): DirectInviteHandoffOutcome {
        val envelope = IndexerChatClient.contextualPayloadEnvelope(message)
            ?: return DirectInviteHandoffOutcome.NotIntercepted
        val exactOuter = envelope.toByteArray(Charsets.UTF_8)
        val sender = message.sender.trim().lowercase(Locale.ROOT).takeIf(String::isNotEmpty)
        if (!isDirectInviteProtocolWire(message, exactOuter, sender)) {
            return DirectInviteHandoffOutcome.NotIntercepted
        }
        // Once the wire is recognised as a direct invite, a missing runtime, context or handle
        // defers it rather than ingesting it as chat.
        if (!GrowthAppGateBridge.hasInstalledRuntime()) return DirectInviteHandoffOutcome.Deferred
        val context = appContext?.applicationContext ?: return DirectInviteHandoffOutcome.Deferred
        val handle = walletRepository.directInviteRecoveryV3CurrentHandle()
            ?: return DirectInviteHandoffOutcome.Deferred
        return when (
            val result = DirectInviteRecoveryV3OwnerIngressCoordinator(
                DirectInviteRecoveryV3VaultStoreProvider.get(context),
                walletRepository.directInviteRecoveryV3InitialIngressOpenPrimitive(),
            ).ingest(
                handle = handle,
                wallet = wallet,
                alias = message.alias,
                exactOuterBytes = exactOuter,
                sender = sender,
                indexerTxId = message.txId.trim().lowercase(Locale.ROOT),
                observedAtMs = System.currentTimeMillis(),
            )
        ) {
            DirectInviteProductOwnerIngressResult.NotIntercepted ->
                DirectInviteHandoffOutcome.NotIntercepted
            // Every result other than NotIntercepted, including SecurityTerminal, counts as
            // handled, so the message is not stored as chat.
            DirectInviteProductOwnerIngressResult.ConsumedPending,
            is DirectInviteProductOwnerIngressResult.Persisted,
            DirectInviteProductOwnerIngressResult.SecurityTerminal,
                -> DirectInviteHandoffOutcome.Processed
        }
    }
}
