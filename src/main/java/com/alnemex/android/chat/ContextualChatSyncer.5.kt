package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.ContextualAliasPolicy
import java.util.Locale
import java.util.concurrent.CancellationException

operator fun ContextualChatSyncResult.plus(other: ContextualChatSyncResult): ContextualChatSyncResult {
    return ContextualChatSyncResult(
        fetched = fetched + other.fetched,
        inserted = inserted + other.inserted,
        decrypted = decrypted + other.decrypted
    )
}

class ContextualChatSyncer(
    private val database: AlneMexDatabase,
    private val indexerClient: IndexerChatClient
) {
    private companion object {
        val peerSingleFlight = ContextualPeerSingleFlight()
    }

    suspend fun syncPeerExactTarget(wallet: StoredWallet, peerAddress: String, targetTxId: String): ContextualChatSyncResult {
        return syncPeerLazy(wallet.address, peerAddress, targetTxId, 0, 0, 50, false, true) {
            wallet
        }
    }

    suspend fun syncContactRequestInbox(wallet: StoredWallet, peerAddress: String, targetTxId: String? = null): ContextualChatSyncResult {
        val normalizedSenderAddress = peerAddress.trim()
        // A blank sender returns a zero result without any fetch.
        if (normalizedSenderAddress.isEmpty()) {
            return ContextualChatSyncResult(0, 0, 0)
        }
        val normalizedTargetTxId = targetTxId?.trim()?.lowercase(Locale.US)
        // The key carries the normalized target txId, so passes for different targets are not
        // merged.
        return peerSingleFlight.run(wallet.address, normalizedSenderAddress, "contact-inbox:${normalizedTargetTxId.orEmpty()}") {
            syncContactRequestInboxPass(wallet, normalizedSenderAddress, normalizedTargetTxId)
        }
    }

    private suspend fun syncContactRequestInboxPass(
        wallet: StoredWallet,
        normalizedPeer: String,
        targetTxId: String?
    ): ContextualChatSyncResult {
        val activeWatchAddresses = ContextualAliasPolicy.watchAliases(
            ContextualAliasPolicy.contactRequestInboxAlias(wallet.address)
        )
        // Every watch alias maps back to the single sender and to this wallet as recipient.
        val watchByAddress = activeWatchAddresses.associateWith { normalizedPeer }
        val watchRecipientByAddress = activeWatchAddresses.associateWith { wallet.address }
        val indexerQueries = ArrayList<IndexerContextualQuery>()
        for (watchAddress in activeWatchAddresses) {
            indexerQueries.add(IndexerContextualQuery(peerAddress = normalizedPeer, watchAddress = watchAddress))
        }
        val routing = ContextualRouting(
            nodeWatchAliases = emptyList(),
            watchByAddress = watchByAddress,
            watchRecipientByAddress = watchRecipientByAddress,
            indexerQueries = indexerQueries,
            peerPasswordCandidates = listOf(normalizedPeer),
        )
        // The exact target is fetched first, then the alias routing; their counts are summed field
        // by field.
        val exact = syncExactContextualTarget(wallet, normalizedPeer, targetTxId)
        val result = exact + syncWithRouting(wallet, routing)
        if (targetTxId.isNullOrBlank()) {
            return result
        }
        // txIds are looked up lowercased.
        val targetTxIdValue = targetTxId.trim().lowercase(Locale.ROOT)
        val delivered = database.messageDao().getByTxId(targetTxIdValue)
        if (delivered != null) {
            return result
        }
        return result.copy(inserted = result.inserted)
    }

    suspend fun syncContactRequestInboxBackfill(wallet: StoredWallet): ContextualChatSyncResult {
        // Cancellation propagates; any other fetch failure is treated as an empty inbox.
        val fetchResult = try {
            Result.success(indexerClient.fetchContactRequestInboxMessages(wallet.address, 100))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val messages = fetchResult.getOrNull() ?: emptyList()
        val seenTxIds = HashSet<String>()
        val deduped = ArrayList<IndexerContextualMessage>()
        for (message in messages) {
            // Dedupe ignores txId case and keeps the first copy, so the same message returned
            // twice is ingested once.
            if (seenTxIds.add(message.txId.lowercase(Locale.ROOT))) {
                deduped.add(message)
            }
        }
        if (deduped.isEmpty()) {
            return ContextualChatSyncResult(0, 0, 0)
        }
        val ingest = contextualMessageIngestor()
        val processed = knownProcessedTxIds(wallet.address)
        val processedCache = LinkedHashSet<String>()
        var inserted = 0
        var ingested = 0
        for (message in deduped) {
            val senderAddress = message.sender.trim()
            // Blank senders and the wallet's own messages are skipped but still count toward
            // fetched.
            if (senderAddress.isEmpty() || senderAddress.equals(wallet.address, ignoreCase = true)) continue

            inserted += ingestContextualAndBackfillQuotedTarget(
                ingest = ingest,
                sourceMessage = message,
                wallet = wallet,
                walletAddress = wallet.address,
                contactAddress = senderAddress,
                direction = "inbound",
                processedTxIds = processed,
                processedTxIdCache = processedCache
            )
            ingested++
        }
        // Processed txIds are stored once, after the whole batch, so a throw inside the loop
        // stores none of them.
        markProcessedTxIds(wallet.address, processedCache)
        // fetched counts deduped messages, including skipped ones; decrypted counts ingest
        // attempts. Example: 3 messages, one a duplicate and one from this wallet, gives fetched
        // 2, decrypted 1.
        return ContextualChatSyncResult(deduped.size, inserted, ingested)
    }

}
