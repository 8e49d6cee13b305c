package com.alnemex.android.chat

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import java.util.Locale
import java.util.concurrent.CancellationException

class ContextualChatSyncer internal constructor(
    private val database: AlneMexDatabase,
    private val indexerClient: IndexerChatClient,
) {
    // Gathers the contextual messages, handshakes and payments exchanged with one peer
    // that still need processing in a sync pass.
    internal suspend fun preparePeerPass(
        walletAddress: String,
        peerAddress: String,
        targetTxId: String?,
        contextualFetchLimit: Int,
        kaspaProbeFetchLimit: Int,
        handshakeFetchLimit: Int,
        includeHandshakes: Boolean,
        includePayments: Boolean,
    ): PreparedPeerPass {
        val aliases = ContextualAliasPolicy.canonicalModernRouteRegistrationAliases(
            peerAddress = peerAddress,
            walletAddress = walletAddress,
        ) + kasiaAliasesForPeer(peerAddress)
        // Both alias sources can yield the same alias, and each alias becomes one indexer query,
        // so duplicates are removed first.
        val peerAliases = aliases.distinct()
        val aliasPeerAddresses = peerAliases.associateWith { peerAddress }
        val contextualQueries = peerAliases.map { alias ->
            IndexerContextualQuery(peerAddress = peerAddress, alias = alias)
        }
        val aliasRecipientAddresses = peerAliases.associateWith { walletAddress }
        // Cancellation propagates; any other failure falls back to an empty snapshot.
        val snapshotResult = try {
            Result.success(
                PeerPassWalletSnapshotLoader.loadOnce(
                    contextualLimit = contextualFetchLimit,
                    relationshipFetchLimit = handshakeFetchLimit,
                    fetch = {
                        preparePeerPassSnapshotFetch(
                            walletAddress = walletAddress,
                            aliases = peerAliases,
                            contextualQueries = contextualQueries,
                            contextualLimit = contextualFetchLimit,
                        )
                    },
                ),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // If the snapshot load failed, the pass runs on an empty snapshot rather than aborting.
        val snapshot = snapshotResult.getOrNull() ?: emptyIndexerChatSnapshot()

        val preparedTargetMessages = buildList {
            snapshot.outgoingContextualMessages.forEach { message ->
                add(PreparedContextualMessage(message = message, peerAddress = peerAddress, defaultDirection = "outbound", kaspaSeenOverride = false))
            }
            // An incoming message on a known alias is attributed to this peer and keyed to the
            // wallet. With any other alias it falls back to the message's own sender.
            snapshot.incomingContextualMessages.forEach { message ->
                add(PreparedContextualMessage(message = message, peerAddress = aliasPeerAddresses[message.alias] ?: message.sender, defaultDirection = "inbound", kaspaSeenOverride = false, aliasSecretOverride = aliasRecipientAddresses[message.alias]))
            }
        }
        val snapshotContainsTarget = targetTxId != null &&
            preparedTargetMessages.any { prepared ->
                prepared.message.txId.equals(targetTxId, ignoreCase = true)
            }
        // Loaded once and reused for every shouldProcessIndexerTxId check below.
        val knownIndexerTxIds = knownProcessedTxIds(walletAddress)
        val repository = MessageRepository(database)
        // The target message is fetched on its own only when the snapshot did not return it.
        val targetMessage = if (targetTxId != null && !snapshotContainsTarget &&
            repository.shouldProcessIndexerTxId(targetTxId, targetTxId in knownIndexerTxIds)
        ) {
            val targetResult = try {
                Result.success(indexerClient.fetchContextualMessageByTxId(targetTxId, peerAddress))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
            // A failed target lookup yields null and the pass continues without it.
            targetResult.getOrNull()
        } else {
            null
        }
        // A limit of zero or below skips the sender probe entirely.
        val kaspaSenderProbeMessages = if (kaspaProbeFetchLimit > 0) {
            fetchRecentContextualMessagesBySenderOrEmpty(
                senderAddress = peerAddress,
                limit = kaspaProbeFetchLimit,
            )
        } else {
            emptyList()
        }
        // Order matters here: distinctBy keeps the first entry per transaction, so the separately
        // fetched target wins over the snapshot copy, and the snapshot wins over the sender probe.
        // A probe entry, with its seen override and provenance, survives only for transactions no
        // other source returned.
        val preparedMessages = buildList {
            if (targetMessage != null) {
                add(PreparedContextualMessage(message = targetMessage, peerAddress = peerAddress, defaultDirection = "inbound", kaspaSeenOverride = false))
            }
            addAll(preparedTargetMessages)
            kaspaSenderProbeMessages.forEach { message ->
                add(
                    PreparedContextualMessage(
                        message = message,
                        peerAddress = peerAddress,
                        defaultDirection = "inbound",
                        kaspaSeenOverride = true,
                        provenanceOverride = "kaspa_sender_probe",
                    ),
                )
            }
        }.distinctBy { prepared -> prepared.message.txId.trim().lowercase(Locale.US) }
        // Besides skipping already processed transactions, direct invites that must wait for a
        // wallet are held back here.
        val filteredPreparedMessages = preparedMessages.filter { prepared ->
            val txIdKey = prepared.message.txId.trim().lowercase(Locale.US)
            repository.shouldProcessIndexerTxId(txIdKey, txIdKey in knownIndexerTxIds) &&
                !mustDeferDirectInviteWithoutWallet(prepared.message)
        }

        // Keeps only the items whose transaction the repository still wants processed.
        suspend fun <T> candidates(
            items: List<T>,
            keyFor: (T) -> String,
        ): List<T> {
            return items.filter { item ->
                val txIdKey = keyFor(item).trim().lowercase(Locale.US)
                repository.shouldProcessIndexerTxId(txIdKey, txIdKey in knownIndexerTxIds)
            }
        }

        // Handshakes that cannot be bound to this wallet and peer in the given direction are
        // dropped.
        val incomingHandshakes = if (includeHandshakes && handshakeFetchLimit > 0) {
            snapshot.incomingHandshakes.mapNotNull { handshake ->
                IndexerHandshakeBindingPolicy
                    .bind(handshake, walletAddress, "inbound", peerAddress)
                    ?.handshake
            }.distinctBy { handshake -> handshake.txId.trim().lowercase(Locale.US) }
        } else {
            emptyList()
        }
        val outgoingHandshakes = if (includeHandshakes && handshakeFetchLimit > 0) {
            snapshot.outgoingHandshakes.mapNotNull { handshake ->
                IndexerHandshakeBindingPolicy
                    .bind(handshake, walletAddress, "outbound", peerAddress)
                    ?.handshake
            }.distinctBy { handshake -> handshake.txId.trim().lowercase(Locale.US) }
        } else {
            emptyList()
        }
        // Payments are also gated on handshakeFetchLimit, so a limit of zero drops payments even
        // when includePayments is true.
        val incomingPayments = if (includePayments && handshakeFetchLimit > 0) {
            // A payment with no sender never matches. When a target transaction is given, only
            // that payment is kept.
            snapshot.incomingPayments.filter { payment ->
                payment.sender?.equals(peerAddress, ignoreCase = true) == true &&
                    (targetTxId == null || payment.txId.equals(targetTxId, ignoreCase = true))
            }.distinctBy { payment -> payment.txId.trim().lowercase(Locale.US) }
        } else {
            emptyList()
        }
        val outgoingPayments = if (includePayments && handshakeFetchLimit > 0) {
            snapshot.outgoingPayments.filter { payment ->
                payment.receiver.equals(peerAddress, ignoreCase = true) &&
                    (targetTxId == null || payment.txId.equals(targetTxId, ignoreCase = true))
            }.distinctBy { payment -> payment.txId.trim().lowercase(Locale.US) }
        } else {
            emptyList()
        }
        val freshIncomingHandshakes = candidates(incomingHandshakes) { handshake -> handshake.txId }
        val freshOutgoingHandshakes = candidates(outgoingHandshakes) { handshake -> handshake.txId }
        val freshIncomingPayments = candidates(incomingPayments) { payment -> payment.txId }
        val freshOutgoingPayments = candidates(outgoingPayments) { payment -> payment.txId }
        // Counts entries before the repository and deferral filters, so this is everything
        // considered in the pass, not just the fresh items returned.
        val candidateCount = preparedMessages.size + incomingHandshakes.size + outgoingHandshakes.size +
            incomingPayments.size + outgoingPayments.size
        val result = PreparedPeerPass(
            peerAddress,
            filteredPreparedMessages,
            freshIncomingHandshakes,
            freshOutgoingHandshakes,
            freshIncomingPayments,
            freshOutgoingPayments,
            candidateCount,
        )
        return result
    }

}
