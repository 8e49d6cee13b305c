/*
 * Refreshes chat history for peers that still have outbound messages awaiting receipts, then
 * tidies the stored receipts. The Context overload builds the database and wallet repository from
 * the application context and hands off to the core sync. The core sync loads the stored wallet,
 * picks pending peers inside the policy's lookback window, and has a ContextualChatSyncer re-sync
 * each peer, summing the fetched, inserted and observed alias counts. A failure for one peer is
 * logged and written as a diagnostic, and the other peers still run. syncWithRetry repeats the
 * whole pass on the policy's delay schedule, adds the results with the private plus operator and
 * stops early once a pass finds no peers.
 */
package com.alnemex.android.chat

import android.content.Context
import android.util.Log
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.DiagnosticLogSanitizer
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.PendingOutboundReceiptPeer
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.delay

object PendingOutboundReceiptSyncer {
    private const val TAG = "AlneMexPendingReceipts"

    suspend fun syncWithRetry(
        context: Context,
        client: IndexerChatClient = IndexerChatClient(),
        policy: PendingReceiptSyncPolicy = PendingReceiptSyncPolicy(),
        peerAddress: String? = null,
        contextualFetchLimit: Int = 50,
        kaspaProbeFetchLimit: Int = 25,
        handshakeFetchLimit: Int = 50
    ): PendingOutboundReceiptSyncResult {
        // The total starts at zero and each pass's counts are added to it, so a peer seen in three
        // passes counts three times in peersChecked.
        var total = PendingOutboundReceiptSyncResult(
            peersChecked = 0,
            fetched = 0,
            inserted = 0,
            observedAliases = 0
        )
        // With the default delays [0, 5000, 15000], the first pass runs at once, the second after
        // 5 s and the third after a further 15 s. An empty delay list runs no pass and returns
        // zeros.
        policy.retryDelaysMillis.forEachIndexed { index, delayMillis ->
            if (delayMillis > 0L) delay(delayMillis)
            val result = sync(
                context = context,
                client = client,
                policy = policy,
                peerAddress = peerAddress,
                contextualFetchLimit = contextualFetchLimit,
                kaspaProbeFetchLimit = kaspaProbeFetchLimit,
                handshakeFetchLimit = handshakeFetchLimit
            )
            total += result
            Log.i(
                TAG,
                "pending receipt retry ${index + 1}/${policy.retryDelaysMillis.size}: peers=${result.peersChecked} fetched=${result.fetched} inserted=${result.inserted}"
            )
            // No peers left with pending receipts, so further retries are pointless.
            if (result.peersChecked == 0) return total
        }
        // This is reached only when every scheduled pass found at least one peer.
        return total
    }

    suspend fun sync(
        context: Context,
        client: IndexerChatClient = IndexerChatClient(),
        policy: PendingReceiptSyncPolicy = PendingReceiptSyncPolicy(),
        peerAddress: String? = null,
        contextualFetchLimit: Int = 50,
        kaspaProbeFetchLimit: Int = 25,
        handshakeFetchLimit: Int = 50
    ): PendingOutboundReceiptSyncResult {
        val appContext = context.applicationContext
        return sync(
            database = AlneMexDatabaseProvider.get(appContext),
            walletRepository = WalletRepository(appContext),
            client = client,
            policy = policy,
            peerAddress = peerAddress,
            contextualFetchLimit = contextualFetchLimit,
            kaspaProbeFetchLimit = kaspaProbeFetchLimit,
            handshakeFetchLimit = handshakeFetchLimit
        )
    }

    suspend fun sync(
        database: AlneMexDatabase,
        walletRepository: WalletRepository,
        client: IndexerChatClient = IndexerChatClient(),
        policy: PendingReceiptSyncPolicy = PendingReceiptSyncPolicy(),
        peerAddress: String? = null,
        contextualFetchLimit: Int = 50,
        kaspaProbeFetchLimit: Int = 25,
        handshakeFetchLimit: Int = 50
    ): PendingOutboundReceiptSyncResult {
        // Without a stored wallet no peer can be synced, so all-zero counts come back before any
        // peer query runs.
        val wallet = walletRepository.loadStoredWallet() ?: return PendingOutboundReceiptSyncResult(
            peersChecked = 0,
            fetched = 0,
            inserted = 0,
            observedAliases = 0
        )
        // The time is read once, so the lookback cutoff is the same for every peer in this pass.
        val now = System.currentTimeMillis()
        val createdAfterMillis = policy.createdAfterMillis(now)
        // The peer limit is clamped to 1..20. For example, a peerLimit of 0 becomes 1 and 100
        // becomes 20.
        val maxPeers = policy.boundedPeerLimit()
        val peerRows = pendingPeers(
            database = database,
            createdAfterMillis = createdAfterMillis,
            peerAddress = peerAddress,
            maxPeers = maxPeers
        )
        // Returning here also skips the receipt repair and cleanup that run after the peer loop.
        if (peerRows.isEmpty()) {
            return PendingOutboundReceiptSyncResult(
                peersChecked = 0,
                fetched = 0,
                inserted = 0,
                observedAliases = 0
            )
        }

        val syncer = ContextualChatSyncer(
            database = database,
            walletRepository = walletRepository,
            indexerClient = client
        )
        var fetched = 0
        var inserted = 0
        var observedAliases = 0
        val diagnosticLogRepository = DiagnosticLogRepository(database)
        // Peers are synced one after another. runCatching keeps an exception from one peer from
        // ending the loop.
        peerRows.forEach { row ->
            runCatching {
                val result = syncer.syncPeer(
                    wallet = wallet,
                    peerAddress = row.peerAddress,
                    contextualFetchLimit = contextualFetchLimit,
                    kaspaProbeFetchLimit = kaspaProbeFetchLimit,
                    handshakeFetchLimit = handshakeFetchLimit
                )
                // These counts are added only after syncPeer returns, so a peer that throws adds
                // nothing to them.
                fetched += result.fetched
                inserted += result.inserted
                observedAliases += result.observedAliases
            }.onFailure { error ->
                Log.w(TAG, "Failed to refresh pending receipts for ${row.peerAddress}", error)
                // The diagnostic records the conversation and the pending count. The error is
                // summarised by DiagnosticLogSanitizer rather than stored raw.
                diagnosticLogRepository.log(
                    level = "WARN",
                    category = "receipt",
                    event = "pending_peer_refresh_failed",
                    conversationId = row.conversationId,
                    details = "pending=${row.pendingCount}; error=${DiagnosticLogSanitizer.errorSummary(error)}"
                )
            }
        }
        // This runs after every peer, even when some failed. Conversation ids are repaired before
        // receipts without an outbound target are deleted.
        val messageReceiptRepository = MessageReceiptRepository(database)
        messageReceiptRepository.repairConversationIdsFromTargetMessages()
        messageReceiptRepository.deleteReceiptsWithoutOutboundTarget()

        return PendingOutboundReceiptSyncResult(
            peersChecked = peerRows.size,
            fetched = fetched,
            inserted = inserted,
            observedAliases = observedAliases
        )
    }

    private suspend fun pendingPeers(
        database: AlneMexDatabase,
        createdAfterMillis: Long,
        peerAddress: String?,
        maxPeers: Int
    ): List<PendingOutboundReceiptPeer> {
        // A null, empty or whitespace-only address queries all pending peers up to maxPeers. Any
        // other address is trimmed and looked up on its own, with no limit.
        val normalizedPeer = peerAddress?.trim()?.takeIf { it.isNotEmpty() }
        return if (normalizedPeer == null) {
            database.messageDao().pendingOutboundReceiptPeers(
                createdAfterMillis = createdAfterMillis,
                limit = maxPeers
            )
        } else {
            // If the peer has no pending row, the list is empty and sync returns zeros.
            listOfNotNull(
                database.messageDao().pendingOutboundReceiptPeer(
                    createdAfterMillis = createdAfterMillis,
                    peerAddress = normalizedPeer
                )
            )
        }
    }
}

/**
 * Adds two results field by field; syncWithRetry uses it to build its running total.
 */
private operator fun PendingOutboundReceiptSyncResult.plus(other: PendingOutboundReceiptSyncResult): PendingOutboundReceiptSyncResult =
    PendingOutboundReceiptSyncResult(
        peersChecked = peersChecked + other.peersChecked,
        fetched = fetched + other.fetched,
        inserted = inserted + other.inserted,
        observedAliases = observedAliases + other.observedAliases
    )
