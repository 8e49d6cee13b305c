package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContextualAliasRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import java.util.concurrent.CancellationException

class ContextualChatSyncer(
    private val database: AlneMexDatabase,
    private val indexerClient: IndexerChatClient,
) {
    /**
     * Fetches and ingests the single contextual message with the given transaction id, then
     * learns the sender's alias for the conversation it landed in.
     */
    private suspend fun syncExactContextualTarget(
        wallet: StoredWallet,
        peerAddress: String?,
        targetTxId: String?,
    ): ContextualChatSyncResult {
        // Ids are trimmed and lowercased before matching known ids; anything not exactly 64
        // characters yields an all-zero result.
        val normalized = targetTxId?.trim()?.lowercase()?.takeIf { it.length == 64 } ?: return ContextualChatSyncResult(0, 0, 0)
        val known = knownProcessedTxIds(wallet.address)
        if (!MessageRepository(database).shouldProcessIndexerTxId(normalized, normalized in known)) return ContextualChatSyncResult(0, 0, 0)
        val message = try {
            Result.success(indexerClient.fetchContextualMessageByTxId(normalized, peerAddress))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; every other fetch failure is
            // treated as no message.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }.getOrNull()
            ?: return ContextualChatSyncResult(0, 0, 0)
        val ingestor = contextualMessageIngestor()
        val ingestedTxIds = mutableSetOf<String>()
        val newMessages = ingestContextualAndBackfillQuotedTarget(
            ingestor = ingestor,
            message = message,
            wallet = wallet,
            myAddress = wallet.address,
            peerAddress = peerAddress,
            source = "inbound",
            knownTxIds = known,
            ingestedTxIds = ingestedTxIds,
        )
        // Only ids actually ingested here, which may include a backfilled quoted target, are
        // marked processed.
        markProcessedTxIds(wallet.address, ingestedTxIds)
        // An alias is learned only when the stored target is not a push payload and its
        // conversation has a peer address.
        val aliasPeer = database.messageDao().getByTxId(normalized)
            ?.takeIf { !it.payloadType.startsWith("alnemex/push-") }
            ?.conversationId
            ?.let { database.conversationDao().get(it)?.peerAddress }
        val aliasLearned = if (aliasPeer != null && ContextualAliasPolicy.kasiaBaseAliasOrNull(message.alias) != null) {
            ContextualAliasRepository(database).upsertAlias(aliasPeer, message.alias, "indexer_txid_target")
            1
        } else {
            0
        }
        return ContextualChatSyncResult(1, newMessages, aliasLearned)
    }
}
