package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContextualAliasRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.ContextualAliasPolicy
import java.util.Locale

class ContextualChatSyncer(private val database: AlneMexDatabase, private val appContext: Context? = null) {

    // Fetches contextual messages for the routed outbound aliases, the incoming queries and the
    // peer probes, ingests them, records the processed transaction ids and, when probing stored
    // new aliases, runs a post-commit effect with the application context.
    private suspend fun syncWithRouting(
        wallet: StoredWallet,
        routing: ContextualRouting,
        contextualFetchLimit: Int,
        kaspaProbeFetchLimit: Int
    ): ContextualChatSyncResult {
        val ingestor = contextualMessageIngestor()
        val aliases = ContextualAliasRepository(database)
        val walletAddress = wallet.address
        // This snapshot is read once, so ids processed during this pass are not in it; they are
        // tracked only in newlyProcessed.
        val knownProcessed = knownProcessedTxIds(walletAddress)
        var fetched = 0
        var ingested = 0
        var probeMessages = 0
        var discovered = 0
        // A linked set drops duplicate ids and keeps the order they were first added.
        val newlyProcessed = linkedSetOf<String>()

        if (contextualFetchLimit > 0) {
            // A message fetched under more than one alias is kept once, the first copy winning.
            val outbound = routing.aliases.flatMap { alias ->
                fetchContextualMessagesBySenderOrEmpty(walletAddress, alias, contextualFetchLimit)
            }.distinctBy { it.txId }
            // Duplicates are removed only within each phase, so a transaction returned by more
            // than one phase counts once per phase in fetched.
            fetched += outbound.size
            outbound.forEach { message ->
                ingested += ingestContextualAndBackfillQuotedTarget(
                    ingestor = ingestor,
                    message = message,
                    wallet = wallet,
                    ownerAddress = walletAddress,
                    peerAddress = routing.peersByAlias[message.alias],
                    direction = "outbound",
                    knownProcessedTxIds = knownProcessed,
                    newlyProcessedTxIds = newlyProcessed
                )
            }
        }

        if (contextualFetchLimit > 0) {
            val inbound = routing.incomingQueries.flatMap { query ->
                fetchContextualMessagesBySenderOrEmpty(
                    senderAddress = query.senderAddress,
                    alias = query.alias,
                    limit = contextualFetchLimit
                )
            }.distinctBy { it.txId }
            fetched += inbound.size
            inbound.forEach { message ->
                val peerAddress = routing.peersByAlias[message.alias] ?: message.sender
                val requiredReceiver = routing.receiversByAlias[message.alias]
                ingested += ingestContextualAndBackfillQuotedTarget(
                    ingestor = ingestor,
                    message = message,
                    wallet = wallet,
                    ownerAddress = walletAddress,
                    peerAddress = peerAddress,
                    direction = "inbound",
                    requiredReceiverAddress = requiredReceiver,
                    knownProcessedTxIds = knownProcessed,
                    newlyProcessedTxIds = newlyProcessed
                )
            }
        }

        // Probes have their own limit, so they run even when contextual fetching is disabled by a
        // limit of zero or below.
        if (kaspaProbeFetchLimit > 0) {
            routing.peerAddresses.forEach { peerAddress ->
                val probes = fetchRecentContextualMessagesBySenderOrEmpty(peerAddress, kaspaProbeFetchLimit)
                    .distinctBy { it.txId }
                fetched += probes.size
                probes.forEach { message ->
                    ingested += ingestContextualAndBackfillQuotedTarget(
                        ingestor = ingestor,
                        message = message,
                        wallet = wallet,
                        ownerAddress = walletAddress,
                        peerAddress = peerAddress,
                        direction = "inbound",
                        allowTransferOnly = true,
                        knownProcessedTxIds = knownProcessed,
                        newlyProcessedTxIds = newlyProcessed
                    )
                    // A probe message counts once it was processed in this pass or is already stored;
                    // a Kasia-style alias on it is then stored for the peer.
                    val key = message.txId.trim().lowercase(Locale.US)
                    val isIngestedProbe = newlyProcessed.contains(key) || hasStableMessage(key)
                    if (isIngestedProbe) {
                        probeMessages += 1
                        val aliasTag = message.alias
                        // Only tags that yield a Kasia base alias are stored as peer aliases.
                        if (ContextualAliasPolicy.kasiaBaseAliasOrNull(aliasTag) != null) {
                            // discovered only grows when upsertAlias reports true.
                            if (aliases.upsertAlias(peerAddress, aliasTag, "kaspa_sender_probe")) {
                                discovered += 1
                            }
                        }
                    }
                }
            }
        }

        // All ids from the three phases are recorded in one call after every phase has run.
        markProcessedTxIds(walletAddress, newlyProcessed)

        // New aliases were stored; run the refresh once the surrounding commit is done.
        if (discovered > 0) {
            // Without an application context the refresh is skipped, and the returned counts are
            // unchanged.
            val context = appContext ?: return ContextualChatSyncResult(
                fetched = fetched,
                ingested = ingested,
                probeMessages = probeMessages
            )
            runOrDeferPostCommitEffect { context.requestConversationsListRefresh() }
        }

        return ContextualChatSyncResult(
            fetched = fetched,
            ingested = ingested,
            probeMessages = probeMessages
        )
    }

}
