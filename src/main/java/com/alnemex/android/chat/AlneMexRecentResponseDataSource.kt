package com.alnemex.android.chat

import com.alnemex.android.db.OutboxMessageEntity
import kotlin.coroutines.cancellation.CancellationException

/** When the peer of an outbox message last answered on chain; null when unknown. */
fun interface AlneMexRecentResponseDataSource {
    suspend fun recentResponseAtMillis(message: OutboxMessageEntity): Long?
}

/** Asks [primary] first and [fallback] when the primary is absent or knows nothing. */
class DelegatingAlneMexRecentResponseDataSource(
    private val primary: AlneMexRecentResponseDataSource?,
    private val fallback: AlneMexRecentResponseDataSource,
) : AlneMexRecentResponseDataSource {
    override suspend fun recentResponseAtMillis(message: OutboxMessageEntity): Long? =
        primary?.recentResponseAtMillis(message) ?: fallback.recentResponseAtMillis(message)
}

/** The newest block time of a handshake or payment that the peer sent, read from the indexer. */
class IndexerContextualOutboxRecentResponseProvider(
    private val indexerClient: IndexerChatClient = IndexerChatClient(),
) : AlneMexRecentResponseDataSource {
    override suspend fun recentResponseAtMillis(message: OutboxMessageEntity): Long? {
        val peer = message.peerAddress.trim().ifEmpty { return null }
        val snapshot = indexerClient.fetchWalletSnapshot(peer, limit = 10)
        return (snapshot.outgoingHandshakes.map { it.blockTime } + snapshot.outgoingPayments.map { it.blockTime })
            .filterNotNull()
            .maxOrNull()
    }
}

/** A failing lookup counts as no response (0), a cancellation still propagates. */
internal fun recentResponseAtFromDataSource(
    dataSource: AlneMexRecentResponseDataSource,
): suspend (OutboxMessageEntity) -> Long = { message ->
    try {
        dataSource.recentResponseAtMillis(message) ?: 0L
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        0L
    }
}
