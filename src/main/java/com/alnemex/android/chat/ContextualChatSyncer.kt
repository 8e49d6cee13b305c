/*
 * Pulls chat transactions for a wallet from an indexer and a Kaspa sender probe and writes them
 * into the local database. Peer syncs pass through a single-flight gate shared by all instances,
 * then preparePeerPass gathers and filters candidates; consumePreparedPeerPass ingests contextual
 * messages, then handshakes, then payments, handing each stage the ids the earlier ones processed.
 * Full syncs build a ContextualRouting from contacts and conversations and ingest outbound alias
 * messages, inbound queries and probes in that order. A per-instance processed-id cache, keyed by
 * wallet and guarded by a mutex, is read at the start of a pass and extended at its end. Follow-up
 * effects go to the post-commit sink when one is given, and stale scopes abort a pass by throwing
 * CancellationException.
 */
package com.alnemex.android.chat

import android.content.Context
import android.util.Log
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContextualAliasRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.ProcessedIndexerTxRepository
import com.alnemex.android.growth.DirectInviteProductOwnerIngressResult
import com.alnemex.android.growth.DirectInviteRecoveryV3IngressClassification
import com.alnemex.android.growth.DirectInviteRecoveryV3IngressClassifier
import com.alnemex.android.growth.DirectInviteRecoveryV3OwnerIngressCoordinator
import com.alnemex.android.growth.DirectInviteRecoveryV3VaultStoreProvider
import com.alnemex.android.growth.GrowthAppGateBridge
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.push.AlneMexPushPostCommitEffectSink
import com.alnemex.android.wallet.WalletRepository
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * appContext is optional; without it no notifications or refreshes are shown, preference and
 * profile stores are absent, and direct-invite messages are deferred.
 */
class ContextualChatSyncer(
    internal val database: AlneMexDatabase,
    internal val walletRepository: WalletRepository,
    internal val appContext: Context? = null,
    internal val indexerClient: IndexerChatClient = IndexerChatClient(),
    private val kaspaProbeClient: KaspaContextualTxProbeClient = KaspaContextualTxProbeClient(),
    private val postCommitEffectSink: AlneMexPushPostCommitEffectSink? = null,
) {
    private companion object {
        const val processedTxCacheLimit = 4096
        const val syncLogTag = "AlneMexContextualSync"

        // Shared across instances so concurrent syncs of the same peer collapse into one run.
        val peerSingleFlight = ContextualPeerSingleFlight()

        /**
         * Upper bound on the in-memory processed-id cache that markProcessedTxIds trims to.
         */
        private const val TX_ID_CACHE_LIMIT = 4096
    }

    /**
     * Persistent store behind the processed-id cache; its ids are read once per wallet and
     * appended in markProcessedTxIds.
     */
    private val processedTxRepository = ProcessedIndexerTxRepository(database)
    /**
     * Quoted-reply target ids currently being backfilled, guarded by synchronized blocks; an id in
     * here stops a second, nested or concurrent backfill of the same target.
     */
    private val activeQuotedTargetBackfills = mutableSetOf<String>()

    /**
     * Builds routing from every passed contact and conversation and runs one routed pass with the
     * default limits 50 and 25.
     */
    suspend fun syncKnownPeers(
        wallet: StoredWallet,
        contacts: List<ContactEntity>,
        conversations: List<ConversationEntity>,
    ): ContextualChatSyncResult {
        return syncWithRouting(
            wallet = wallet,
            routing = contextualRouting(
                wallet = wallet,
                contacts = contacts,
                conversations = conversations,
            ),
        )
    }

    /**
     * Syncs a single peer, optionally aimed at one target transaction through [targetTxId].
     */
    suspend fun syncPeer(
        wallet: StoredWallet,
        peerAddress: String,
        targetTxId: String? = null,
        contextualFetchLimit: Int = 50,
        kaspaProbeFetchLimit: Int = 25,
        handshakeFetchLimit: Int = 50,
    ): ContextualChatSyncResult {
        // Delegates with a scope that is always current and a loader returning the given wallet,
        // so the call shares the single-flight and lazy path.
        return syncPeerLazy(
            walletAddress = wallet.address,
            peerAddress = peerAddress,
            targetTxId = targetTxId,
            contextualFetchLimit = contextualFetchLimit,
            kaspaProbeFetchLimit = kaspaProbeFetchLimit,
            handshakeFetchLimit = handshakeFetchLimit,
            scopeIsCurrent = { true },
            loadWallet = { wallet },
        )
    }

    /**
     * Variant of [syncPeer] that gets the wallet from [loadWallet]. [scopeIsCurrent] is checked
     * before the wallet is loaded and again before each sync step. Calls with the same wallet, peer
     * and request parameters share one in-flight run.
     *
     * [includeHandshakes] and [includePayments] select which relationship scopes are synced.
     */
    suspend fun syncPeerLazy(
        walletAddress: String,
        peerAddress: String,
        targetTxId: String? = null,
        contextualFetchLimit: Int = 50,
        kaspaProbeFetchLimit: Int = 25,
        handshakeFetchLimit: Int = 50,
        includeHandshakes: Boolean = true,
        includePayments: Boolean = true,
        scopeIsCurrent: () -> Boolean = { true },
        loadWallet: suspend () -> StoredWallet,
    ): ContextualChatSyncResult {
        // A blank wallet or peer returns zeros without entering the single-flight gate.
        val address = walletAddress.trim()
        val peer = peerAddress.trim()
        if (address.isBlank() || peer.isBlank()) return ContextualChatSyncResult(0, 0, 0)
        // A target that is not exactly 64 characters after trimming, such as a 63-character id,
        // becomes null, and the run then syncs the whole peer instead of one transaction.
        val normalizedTargetTxId = targetTxId?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.length == 64 }
        // The request key joins the target and clamped limits, e.g. no target with the defaults
        // gives ":50:25:50:true:true". Negative limits are keyed as 0 but passed on unclamped;
        // preparePeerPass treats them like 0 for the probe, handshake and payment checks.
        return peerSingleFlight.run(
            walletAddress = address,
            peerAddress = peer,
            requestKey = listOf(
                normalizedTargetTxId.orEmpty(),
                contextualFetchLimit.coerceAtLeast(0),
                kaspaProbeFetchLimit.coerceAtLeast(0),
                handshakeFetchLimit.coerceAtLeast(0),
                includeHandshakes,
                includePayments,
            ).joinToString(":"),
        ) {
            // A stale scope at this point yields zeros, while the later scope checks throw
            // CancellationException.
            if (!scopeIsCurrent()) return@run ContextualChatSyncResult(0, 0, 0)
            contextualChatSyncPeerLazy(
                scopeIsCurrent = scopeIsCurrent,
                syncer = this,
                normalizedWallet = address,
                normalizedPeer = peer,
                normalizedTarget = normalizedTargetTxId,
                contextualFetchLimit = contextualFetchLimit,
                kaspaProbeFetchLimit = kaspaProbeFetchLimit,
                handshakeFetchLimit = handshakeFetchLimit,
                includeHandshakes = includeHandshakes,
                includePayments = includePayments,
                loadWallet = loadWallet,
            )
        }
    }

    /**
     * Syncs one contact now for the stored wallet, which must still be [walletAddress].
     */
    suspend fun checkContactNow(walletAddress: String, contactAddress: String): ContextualChatSyncResult =
        syncPeerLazy(walletAddress = walletAddress, peerAddress = contactAddress) {
            // error() throws IllegalStateException when no wallet is stored or the stored one has
            // another address, compared case-insensitively after trimming.
            walletRepository.loadStoredWallet()
                ?.takeIf { it.address.equals(walletAddress.trim(), ignoreCase = true) }
                ?: error("Wallet fehlt.")
        }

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
        // Route aliases are the canonical modern aliases for peer-to-wallet traffic plus the Kasia
        // base aliases known locally for the peer; duplicates are dropped next.
        val aliases = ContextualAliasPolicy.canonicalModernRouteRegistrationAliases(
            senderWallet = peerAddress,
            receiverWallet = walletAddress,
        ) + kasiaAliasesForPeer(peerAddress)
        val peerAliases = aliases.distinct()
        // Every alias maps back to the peer and to this wallet as recipient, so inbound snapshot
        // messages on these aliases are attributed to the peer even when the indexer sender
        // differs.
        val aliasPeerAddresses = peerAliases.associateWith { peerAddress }
        val contextualQueries = peerAliases.map { alias ->
            IndexerContextualQuery(senderAddress = peerAddress, alias = alias)
        }
        val aliasRecipientAddresses = peerAliases.associateWith { walletAddress }
        // Cancellation propagates; any other failure falls back to an empty snapshot.
        val snapshotResult = try {
            Result.success(
                PeerPassWalletSnapshotLoader.loadOnce(
                    contextualFetchLimit = contextualFetchLimit,
                    handshakeFetchLimit = handshakeFetchLimit,
                    loadSnapshot = { fetchLimit ->
                        fetchPeerPassSnapshot(
                            walletAddress = walletAddress,
                            contextualAliases = peerAliases,
                            contextualQueries = contextualQueries,
                            handshakeLimit = fetchLimit,
                            contextualFetchLimit = contextualFetchLimit,
                        )
                    },
                ),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // After a failed load only the separately fetched target and the probe messages remain as
        // contextual candidates, and there are no handshakes or payments.
        val snapshot = snapshotResult.getOrNull() ?: emptyIndexerChatSnapshot()

        // Outbound messages keep the peer as given; inbound ones on an alias outside the map fall
        // back to the indexer sender and carry no expected recipient.
        val preparedTargetMessages = buildList {
            snapshot.outgoingContextualMessages.forEach { message ->
                add(PreparedContextualMessage(message = message, peerAddress = peerAddress, direction = "outbound", requireDecryptable = false))
            }
            snapshot.incomingContextualMessages.forEach { message ->
                add(PreparedContextualMessage(message = message, peerAddress = aliasPeerAddresses[message.alias] ?: message.sender, direction = "inbound", requireDecryptable = false, expectedRecipientAddress = aliasRecipientAddresses[message.alias]))
            }
        }
        val snapshotContainsTarget = targetTxId != null &&
            preparedTargetMessages.any { prepared ->
                prepared.message.txId.equals(targetTxId, ignoreCase = true)
            }
        // Taken before any ingestion; later marks replace the cache with a new set, so this
        // snapshot does not change during the pass.
        val knownIndexerTxIds = knownProcessedTxIds(walletAddress)
        val repository = MessageRepository(database)
        // The target message is fetched on its own only when the snapshot did not return it.
        val targetMessage = if (targetTxId != null && !snapshotContainsTarget &&
            repository.shouldProcessIndexerTxId(targetTxId, targetTxId in knownIndexerTxIds)
        ) {
            // Fetch errors other than cancellation leave the target absent rather than failing the
            // pass.
            val targetResult = try {
                Result.success(indexerClient.fetchContextualMessageByTxId(targetTxId, peerAddress))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Result.failure(error)
            }
            targetResult.getOrNull()
        } else {
            null
        }
        // The Kaspa probe pulls the peer's recent sends regardless of alias; a limit of 0 or below
        // skips it.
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
        // A probe entry, with its decryptability requirement and alias source, survives only for transactions no
        // other source returned.
        val preparedMessages = buildList {
            if (targetMessage != null) {
                add(PreparedContextualMessage(message = targetMessage, peerAddress = peerAddress, direction = "inbound", requireDecryptable = false))
            }
            addAll(preparedTargetMessages)
            kaspaSenderProbeMessages.forEach { message ->
                add(
                    PreparedContextualMessage(
                        message = message,
                        peerAddress = peerAddress,
                        direction = "inbound",
                        requireDecryptable = true,
                        learnedAliasSource = "kaspa_sender_probe",
                    ),
                )
            }
        }.distinctBy { prepared -> prepared.message.txId.trim().lowercase(Locale.US) }
        // Filtering runs after dedupe, so an already processed target or snapshot copy still hides
        // the probe copy of the same transaction. Direct-invite messages that would be deferred
        // for lack of runtime, context or recovery handle are dropped here as well.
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

        // Handshakes the binding policy cannot tie to this wallet, peer and direction are dropped,
        // and a handshake limit of 0 or below turns handshakes off.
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
        // Payments are gated on handshakeFetchLimit too, so a limit of 0 drops them even when
        // includePayments is true; incoming payments with a null sender never match, and with a
        // target only that transaction's payments remain.
        val incomingPayments = if (includePayments && handshakeFetchLimit > 0) {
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
        // Handshakes are control transactions: the wallet's own stored handshake is taken in once, as in the full sync.
        val freshIncomingHandshakes = preparePeerPassCandidates(repository, knownIndexerTxIds, incomingHandshakes) { handshake -> handshake.txId }
        val freshOutgoingHandshakes = preparePeerPassCandidates(repository, knownIndexerTxIds, outgoingHandshakes) { handshake -> handshake.txId }
        // Payments are checked like messages, with shouldProcessIndexerTxId, while the handshakes
        // above go through the control-id check.
        val freshIncomingPayments = candidates(incomingPayments) { payment -> payment.txId }
        val freshOutgoingPayments = candidates(outgoingPayments) { payment -> payment.txId }
        // Counted before the freshness and direct-invite filters, so already processed candidates
        // are included; e.g. 3 snapshot messages of which 2 are processed still add 3.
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

    /**
     * Ingests a prepared pass in a fixed order: contextual messages, handshakes, payments. The
     * scope is checked before and after each item, and a stale scope throws before any id is
     * marked processed.
     */
    internal suspend fun consumePreparedPeerPass(
        wallet: StoredWallet,
        prepared: PreparedPeerPass,
        scopeIsCurrent: () -> Boolean = { true },
    ): ContextualChatSyncResult {
        requirePeerScopeCurrent(scopeIsCurrent)
        val ingestor = contextualMessageIngestor()
        // Ids added here are the only ones this method marks as processed at the end.
        val processedContextualTxIds = LinkedHashSet<String>()
        var inserted = 0
        var learnedAliasRows = 0
        var refreshCount = 0
        // Each candidate keeps its own direction, expected recipient and decryptability
        // requirement; probe entries must decrypt before they are persisted.
        for (candidate in prepared.contextualMessages) {
            requirePeerScopeCurrent(scopeIsCurrent)
            inserted += ingestContextualAndBackfillQuotedTarget(
                ingestor = ingestor,
                message = candidate.message,
                wallet = wallet,
                walletAddress = wallet.address,
                canonicalPeerAddress = candidate.peerAddress,
                direction = candidate.direction,
                expectedRecipientAddress = candidate.expectedRecipientAddress,
                requireDecryptableBeforePersist = candidate.requireDecryptable,
                peerScopeIsCurrent = scopeIsCurrent,
                processedWithoutStableMessageTxIds = processedContextualTxIds,
            )
            requirePeerScopeCurrent(scopeIsCurrent)
            val txId = candidate.message.txId.trim().lowercase(Locale.US)
            // An alias is learned only when the transaction was processed in this pass or has a
            // stable stored message; in preparePeerPass only probe entries set learnedAliasSource.
            val coveredStably = txId in processedContextualTxIds || hasStableMessage(txId)
            if (coveredStably && candidate.learnedAliasSource != null) {
                // observedAliases counts covered probe messages even when the alias is not a Kasia
                // base alias or the upsert changes nothing.
                learnedAliasRows += 1
                if (ContextualAliasPolicy.kasiaBaseAliasOrNull(candidate.message.alias) != null) {
                    val changed = ContextualAliasRepository(database)
                        .upsertAlias(
                            peerAddress = prepared.peerAddress,
                            alias = candidate.message.alias,
                            source = candidate.learnedAliasSource,
                        )
                    if (changed) {
                        // Only an upsert that reports a change triggers the contact refresh
                        // notification below.
                        refreshCount += 1
                    }
                }
            }
        }
        // Handshakes receive the contextual ids so far; payments then receive those plus the
        // handshake ids, so a transaction handled by an earlier stage counts as processed in a
        // later one.
        val handshakeIngest = ingestPreparedHandshakes(wallet, prepared, processedContextualTxIds, scopeIsCurrent)
        processedContextualTxIds += handshakeIngest.processedWithoutStableMessage
        val paymentIngest = ingestPreparedPayments(wallet, prepared, processedContextualTxIds, scopeIsCurrent)
        processedContextualTxIds += paymentIngest.processedWithoutStableMessage
        // If the scope went stale here, nothing from this pass is recorded as processed.
        requirePeerScopeCurrent(scopeIsCurrent)
        markProcessedTxIds(wallet.address, processedContextualTxIds)
        if (refreshCount > 0) {
            appContext?.let { context ->
                runOrDeferPostCommitEffect {
                    ChatNotifier.showContactRefresh(context = context.applicationContext)
                }
            }
        }
        return ContextualChatSyncResult(
            fetched = prepared.fetched,
            inserted = inserted + handshakeIngest.inserted + paymentIngest.inserted,
            observedAliases = learnedAliasRows,
        )
    }

    suspend fun syncPeerExactTarget(wallet: StoredWallet, peerAddress: String, targetTxId: String?): ContextualChatSyncResult {
        // Positional arguments: contextual fetch limit 0, probe limit 0, handshake limit 50,
        // handshakes off and payments on; the 50 keeps the payment branch of preparePeerPass
        // enabled.
        return syncPeerLazy(wallet.address, peerAddress, targetTxId, 0, 0, 50, false, true) {
            wallet
        }
    }

    suspend fun syncContactRequestInbox(wallet: StoredWallet, peerAddress: String, targetTxId: String? = null): ContextualChatSyncResult {
        val normalizedSenderAddress = peerAddress.trim()
        // An empty sender returns zeros without entering the gate.
        if (normalizedSenderAddress.isEmpty()) {
            return ContextualChatSyncResult(0, 0, 0)
        }
        val normalizedTargetTxId = targetTxId?.trim()?.lowercase(Locale.US)
        // Keyed as "contact-inbox:" plus the lowercased target, e.g. just "contact-inbox:" with no
        // target; unlike syncPeerLazy the target is not length-checked here, but
        // syncExactContextualTarget checks it later.
        return peerSingleFlight.run(wallet.address, normalizedSenderAddress, "contact-inbox:${normalizedTargetTxId.orEmpty()}") {
            syncContactRequestInboxPass(wallet, normalizedSenderAddress, normalizedTargetTxId)
        }
    }

    private suspend fun syncContactRequestInboxPass(
        wallet: StoredWallet,
        normalizedPeer: String,
        targetTxId: String?
    ): ContextualChatSyncResult {
        // Watches the aliases derived from this wallet's contact-request inbox alias, queried with
        // the peer as sender; the routing has no outbound aliases, and listing the peer enables
        // the default Kaspa probe.
        val activeWatchAddresses = ContextualAliasPolicy.watchAliases(
            ContextualAliasPolicy.contactRequestInboxAlias(wallet.address)
        )
        val watchByAddress = activeWatchAddresses.associateWith { normalizedPeer }
        val watchRecipientByAddress = activeWatchAddresses.associateWith { wallet.address }
        val indexerQueries = ArrayList<IndexerContextualQuery>()
        for (watchAddress in activeWatchAddresses) {
            indexerQueries.add(IndexerContextualQuery(senderAddress = normalizedPeer, alias = watchAddress))
        }
        val routing = ContextualRouting(
            aliases = emptyList(),
            peersByAlias = watchByAddress,
            receiversByAlias = watchRecipientByAddress,
            incomingQueries = indexerQueries,
            peerAddresses = listOf(normalizedPeer),
        )
        // The exact target is ingested first, so the routed pass starts from the processed-id
        // cache it updated.
        val exact = syncExactContextualTarget(wallet, normalizedPeer, targetTxId)
        val result = exact + syncWithRouting(wallet, routing)
        if (targetTxId.isNullOrBlank()) {
            return result
        }
        val targetTxIdValue = targetTxId.trim().lowercase(Locale.ROOT)
        val delivered = database.messageDao().getByTxId(targetTxIdValue)
        if (delivered != null) {
            return result
        }
        return result.copy(inserted = result.inserted)
    }

    /**
     * Backfills up to 100 contact-request inbox messages for the wallet, from any sender.
     */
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
            // Keeps the first message per transaction id, compared case-insensitively.
            if (seenTxIds.add(message.txId.lowercase(Locale.ROOT))) {
                deduped.add(message)
            }
        }
        if (deduped.isEmpty()) {
            return ContextualChatSyncResult(0, 0, 0)
        }
        val ingest = contextualMessageIngestor()
        // This persisted snapshot tells each ingest which ids were already processed without a
        // stable message.
        val processed = knownProcessedTxIds(wallet.address)
        val processedCache = LinkedHashSet<String>()
        var inserted = 0
        var ingested = 0
        for (message in deduped) {
            val senderAddress = message.sender.trim()
            // Messages without a sender or sent by the wallet itself are skipped and not counted.
            if (senderAddress.isEmpty() || senderAddress.equals(wallet.address, ignoreCase = true)) continue

            inserted += ingestContextualAndBackfillQuotedTarget(
                ingestor = ingest,
                message = message,
                wallet = wallet,
                walletAddress = wallet.address,
                canonicalPeerAddress = senderAddress,
                direction = "inbound",
                knownProcessedWithoutStableMessageTxIds = processed,
                processedWithoutStableMessageTxIds = processedCache
            )
            ingested++
        }
        markProcessedTxIds(wallet.address, processedCache)
        // fetched is the deduplicated count, and the third field gets the number of messages
        // handed to ingestion rather than learned aliases.
        return ContextualChatSyncResult(deduped.size, inserted, ingested)
    }

    /**
     * Fetches and ingests the single contextual message with the given transaction id, then
     * learns the sender's alias for the conversation it landed in.
     */
    private suspend fun syncExactContextualTarget(
        wallet: StoredWallet,
        peerAddress: String?,
        targetTxId: String?,
    ): ContextualChatSyncResult {
        // Anything but a 64-character id after trimming and lowercasing returns zeros without a
        // fetch.
        val normalized = targetTxId?.trim()?.lowercase()?.takeIf { it.length == 64 } ?: return ContextualChatSyncResult(0, 0, 0)
        val known = knownProcessedTxIds(wallet.address)
        // A transaction the repository no longer wants processed also returns zeros without
        // fetching.
        if (!MessageRepository(database).shouldProcessIndexerTxId(normalized, normalized in known)) return ContextualChatSyncResult(0, 0, 0)
        val message = try {
            Result.success(indexerClient.fetchContextualMessageByTxId(normalized, peerAddress))
        } catch (e: CancellationException) {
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
            walletAddress = wallet.address,
            canonicalPeerAddress = peerAddress,
            direction = "inbound",
            knownProcessedWithoutStableMessageTxIds = known,
            processedWithoutStableMessageTxIds = ingestedTxIds,
        )
        // As in the other passes, only ids processed without a stable message are marked.
        markProcessedTxIds(wallet.address, ingestedTxIds)
        // The alias is attributed to the peer of the conversation holding the stored message;
        // messages with a payload type starting with "alnemex/push-", missing rows and unknown
        // conversations learn nothing.
        val aliasPeer = database.messageDao().getByTxId(normalized)
            ?.takeIf { !it.payloadType.startsWith("alnemex/push-") }
            ?.conversationId
            ?.let { database.conversationDao().get(it)?.peerAddress }
        // Counts 1 whenever a Kasia base alias is upserted, whether or not the upsert changed a
        // row.
        val aliasLearned = if (aliasPeer != null && ContextualAliasPolicy.kasiaBaseAliasOrNull(message.alias) != null) {
            ContextualAliasRepository(database).upsertAlias(aliasPeer, message.alias, "indexer_txid_target")
            1
        } else {
            0
        }
        // fetched is 1 because exactly one message was fetched.
        return ContextualChatSyncResult(1, newMessages, aliasLearned)
    }

    // Fetches contextual messages for the routed outbound aliases, the incoming queries and the
    // peer probes, ingests them, records the processed transaction ids and, when probing stored
    // new aliases, runs a post-commit effect with the application context.
    private suspend fun syncWithRouting(
        wallet: StoredWallet,
        routing: ContextualRouting,
        contextualFetchLimit: Int = 50,
        kaspaProbeFetchLimit: Int = 25
    ): ContextualChatSyncResult {
        val ingestor = contextualMessageIngestor()
        val aliases = ContextualAliasRepository(database)
        val walletAddress = wallet.address
        // Read once; ids processed during this pass are tracked in newlyProcessed instead, which
        // goes to every ingest call.
        val knownProcessed = knownProcessedTxIds(walletAddress)
        var fetched = 0
        var ingested = 0
        var probeMessages = 0
        var discovered = 0
        val newlyProcessed = linkedSetOf<String>()

        if (contextualFetchLimit > 0) {
            // Outbound phase: the wallet's own sends on each routed alias, attributed to that
            // alias's peer, or to null when the alias has no target; duplicates are dropped by raw
            // tx id.
            val outbound = routing.aliases.flatMap { alias ->
                fetchContextualMessagesBySenderOrEmpty(walletAddress, alias, contextualFetchLimit)
            }.distinctBy { it.txId }
            // fetched counts deduplicated messages per phase, including ones later skipped as
            // already processed.
            fetched += outbound.size
            outbound.forEach { message ->
                ingested += ingestContextualAndBackfillQuotedTarget(
                    ingestor = ingestor,
                    message = message,
                    wallet = wallet,
                    walletAddress = walletAddress,
                    canonicalPeerAddress = routing.peersByAlias[message.alias],
                    direction = "outbound",
                    knownProcessedWithoutStableMessageTxIds = knownProcessed,
                    processedWithoutStableMessageTxIds = newlyProcessed
                )
            }
        }

        if (contextualFetchLimit > 0) {
            // Inbound phase: each query's sender on its alias; peersByAlias falls back to the
            // indexer sender, and receiversByAlias sets the required recipient for canonical
            // aliases.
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
                    walletAddress = walletAddress,
                    canonicalPeerAddress = peerAddress,
                    direction = "inbound",
                    expectedRecipientAddress = requiredReceiver,
                    knownProcessedWithoutStableMessageTxIds = knownProcessed,
                    processedWithoutStableMessageTxIds = newlyProcessed
                )
            }
        }

        if (kaspaProbeFetchLimit > 0) {
            // Probe phase, once per routed peer; only kaspa: and kaspatest: addresses reach this
            // list.
            routing.peerAddresses.forEach { peerAddress ->
                val probes = fetchRecentContextualMessagesBySenderOrEmpty(peerAddress, kaspaProbeFetchLimit)
                    .distinctBy { it.txId }
                fetched += probes.size
                probes.forEach { message ->
                    ingested += ingestContextualAndBackfillQuotedTarget(
                        ingestor = ingestor,
                        message = message,
                        wallet = wallet,
                        walletAddress = walletAddress,
                        canonicalPeerAddress = peerAddress,
                        direction = "inbound",
                        knownProcessedWithoutStableMessageTxIds = knownProcessed,
                        processedWithoutStableMessageTxIds = newlyProcessed
                    )
                    // A probe message counts once it was processed in this pass or is already stored;
                    // a Kasia-style alias on it is then stored for the peer.
                    val key = message.txId.trim().lowercase(Locale.US)
                    val isIngestedProbe = newlyProcessed.contains(key) || hasStableMessage(key)
                    if (isIngestedProbe) {
                        probeMessages += 1
                        val aliasTag = message.alias
                        if (ContextualAliasPolicy.kasiaBaseAliasOrNull(aliasTag) != null) {
                            // discovered counts only upserts that changed a stored alias, while
                            // probeMessages counts every covered probe.
                            if (aliases.upsertAlias(peerAddress, aliasTag, "kaspa_sender_probe")) {
                                discovered += 1
                            }
                        }
                    }
                }
            }
        }

        // Only ids processed without a stable message are persisted here.
        markProcessedTxIds(walletAddress, newlyProcessed)

        // New aliases were stored; run the refresh once the surrounding commit is done.
        if (discovered > 0) {
            // Without an application context the refresh is skipped and the same counts are
            // returned.
            val context = appContext ?: return ContextualChatSyncResult(
                fetched = fetched,
                inserted = ingested,
                observedAliases = probeMessages
            )
            runOrDeferPostCommitEffect { context.requestConversationsListRefresh() }
        }

        return ContextualChatSyncResult(
            fetched = fetched,
            inserted = ingested,
            observedAliases = probeMessages
        )
    }


    /**
     * Ingests one contextual message and, for a newly inserted inbound reply whose quoted target
     * is not stored locally, fetches that target. Returns the rows inserted, including those from
     * the backfill.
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
        requirePeerScopeCurrent(peerScopeIsCurrent)
        val indexerTxId = message.txId.trim().lowercase(Locale.US)
        val messageDao = MessageRepository(database)
        // An id counts as processed without a stable message when either the persisted snapshot or
        // this pass says so; the repository then decides whether it still needs processing.
        val expectedProcessedWithoutStableMessage =
            indexerTxId in knownProcessedWithoutStableMessageTxIds ||
                processedWithoutStableMessageTxIds?.contains(indexerTxId) == true
        if (!messageDao.shouldProcessIndexerTxId(
                txId = indexerTxId,
                wasProcessedWithoutStableMessage =
                    expectedProcessedWithoutStableMessage,
            )
        ) {
            return 0
        }
        // Direction is compared after trimming and lowercasing, so "Inbound" also takes the
        // inbound path.
        if (direction.trim().lowercase(Locale.ROOT) == "inbound") {
            requirePeerScopeCurrent(peerScopeIsCurrent)
            // Deferred returns 0 without recording the id, so a later pass tries again; Processed
            // records it so it is treated as handled.
            when (interceptDirectInviteOwnerHandoff(message, wallet)) {
                DirectInviteHandoffOutcome.NotIntercepted -> {}
                DirectInviteHandoffOutcome.Deferred -> return 0
                DirectInviteHandoffOutcome.Processed -> {
                    processedWithoutStableMessageTxIds?.add(indexerTxId)
                    return 0
                }
            }
        }
        // Inbound messages must decrypt for this wallet, and a null decryption skips the message
        // without recording it; outbound messages are ingested with no decrypted payload.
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
        if (direction.trim().lowercase(Locale.ROOT) == "inbound" && inboundDecryption == null) {
            return 0
        }
        requirePeerScopeCurrent(peerScopeIsCurrent)
        val inserted = ingestor.ingestWithOutcome(
            message = message,
            walletAddress = walletAddress,
            peerAddress = canonicalPeerAddress,
            direction = direction,
            walletNetwork = directChatCoreNetwork(wallet.network),
            decryptedPayload = inboundDecryption?.normalizedPayload,
            requireDecryptable = requireDecryptableBeforePersist,
        ).also {
            requirePeerScopeCurrent(peerScopeIsCurrent)
            // The id is recorded only when ingestion processed the message but left no stable
            // message behind.
            if (it.processed &&
                !MessageRepository(database).hasStableMessageForIndexerTxId(indexerTxId) &&
                processedWithoutStableMessageTxIds != null
            ) {
                processedWithoutStableMessageTxIds.add(indexerTxId)
            }
        }.inserted
        // Quoted-target backfill applies only to inbound messages that inserted rows.
        if (direction.trim().lowercase(Locale.ROOT) != "inbound" || inserted == 0) return inserted

        val stored = database.messageDao().getByTxId(indexerTxId)
        // The stored payload is read back to find a reply reference; a missing row, an unparseable
        // payload or an already stored target ends the work here.
        val quotedTxId = quotedReplyTargetTxId(stored?.payload) ?: return inserted
        val localQuotedTarget = database.messageDao().getByTxId(quotedTxId)
        if (localQuotedTarget != null) return inserted
        // Only one backfill per quoted target runs at a time.
        synchronized(activeQuotedTargetBackfills) {
            // If the same target is already being backfilled, by a concurrent call or further up
            // this call chain, the backfill is skipped; this also stops reply cycles such as A
            // quoting B quoting A.
            if (!activeQuotedTargetBackfills.add(quotedTxId)) return inserted
        }
        return try {
            val lookupAddress =
                canonicalPeerAddress?.trim()?.takeIf { it.isNotEmpty() } ?: message.sender.trim()
            if (lookupAddress.isEmpty()) {
                inserted
            } else {
                // syncExactContextualTarget can ingest and backfill again, so a chain of quoted
                // replies is followed one link per nested call.
                inserted + syncExactContextualTarget(
                    wallet = wallet,
                    peerAddress = lookupAddress,
                    targetTxId = quotedTxId,
                ).inserted
            }
        } finally {
            // Released in finally so a failed or cancelled backfill does not block later ones.
            synchronized(activeQuotedTargetBackfills) {
                activeQuotedTargetBackfills.remove(quotedTxId)
            }
        }
    }

    /**
     * Hands direct-invite wire messages to the recovery owner-ingress coordinator. Other messages
     * pass through; invites are deferred when the growth runtime, application context or current
     * recovery handle is missing.
     */
    private fun interceptDirectInviteOwnerHandoff(
        message: IndexerContextualMessage,
        wallet: StoredWallet,
    ): DirectInviteHandoffOutcome {
        val envelope = IndexerChatClient.contextualPayloadEnvelope(message)
            ?: return DirectInviteHandoffOutcome.NotIntercepted
        val exactOuter = envelope.toByteArray(Charsets.UTF_8)
        // The sender is trimmed and lowercased, or null when empty.
        val sender = message.sender.trim().lowercase(Locale.ROOT).takeIf(String::isNotEmpty)
        if (!isDirectInviteProtocolWire(message, exactOuter, sender)) {
            return DirectInviteHandoffOutcome.NotIntercepted
        }
        if (!GrowthAppGateBridge.hasInstalledRuntime()) return DirectInviteHandoffOutcome.Deferred
        val context = appContext?.applicationContext ?: return DirectInviteHandoffOutcome.Deferred
        val handle = walletRepository.directInviteRecoveryV3CurrentHandle()
            ?: return DirectInviteHandoffOutcome.Deferred
        return when (
            val result = DirectInviteRecoveryV3OwnerIngressCoordinator(
                DirectInviteRecoveryV3VaultStoreProvider.get(context),
                walletRepository.directInviteRecoveryV3InitialIngressOpenPrimitive(),
            ).ingest(
                expectedHandle = handle,
                wallet = wallet,
                indexerAlias = message.alias,
                exactPayloadWire = exactOuter,
                transientContextualSender = sender,
                transactionId = message.txId.trim().lowercase(Locale.ROOT),
                nowEpochMs = System.currentTimeMillis(),
            )
        ) {
            // Every coordinator result other than NotIntercepted, SecurityTerminal included,
            // becomes Processed, so the caller does not ingest the message as chat.
            DirectInviteProductOwnerIngressResult.NotIntercepted ->
                DirectInviteHandoffOutcome.NotIntercepted
            DirectInviteProductOwnerIngressResult.ConsumedPending,
            is DirectInviteProductOwnerIngressResult.Persisted,
            DirectInviteProductOwnerIngressResult.SecurityTerminal,
                -> DirectInviteHandoffOutcome.Processed
        }
    }


    /**
     * Checks the same three conditions that make interceptDirectInviteOwnerHandoff return
     * Deferred, so preparePeerPass can drop such messages before ingestion.
     */
    private fun mustDeferDirectInviteWithoutWallet(message: IndexerContextualMessage): Boolean {
        val directPayload = IndexerChatClient.contextualPayloadEnvelope(message) ?: return false
        val exactOuterBytes = directPayload.toByteArray(Charsets.UTF_8)
        val normalizedSender = message.sender.trim().lowercase().ifEmpty { null }
        val isDirectInviteWire =
            isDirectInviteProtocolWire(
                message = message,
                exactOuter = exactOuterBytes,
                sender = normalizedSender
            )
        if (!isDirectInviteWire) {
            return false
        }
        return !GrowthAppGateBridge.hasInstalledRuntime() ||
            appContext == null ||
            walletRepository.directInviteRecoveryV3CurrentHandle() == null
    }

    private fun isDirectInviteProtocolWire(
        message: IndexerContextualMessage,
        exactOuter: ByteArray,
        sender: String?
    ): Boolean {
        // Both the intercepted and the retained-candidate classifications count as direct-invite
        // wire.
        val classification = DirectInviteRecoveryV3IngressClassifier.classify(message.alias, exactOuter, sender)
        return classification is DirectInviteRecoveryV3IngressClassification.DirectIntercepted ||
            classification is DirectInviteRecoveryV3IngressClassification.DirectCandidateRetained
    }

    /**
     * Returns the reply target only for a payload that parses, has a reply reference and a
     * 64-character target id; parse errors give null.
     */
    private fun quotedReplyTargetTxId(storedPayload: String?): String? {
        if (storedPayload == null) {
            return null
        }
        val parsed = runCatching { AlneMexChatPayload.parse(storedPayload) }.getOrNull() ?: return null
        if (!parsed.hasReplyReference) {
            return null
        }
        return parsed.targetTxId
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.length == 64 }
    }

    /**
     * The binding passes the wallet as legacy recipient and the routed expected recipient, if any,
     * with the sender and route alias; a message without an envelope returns null.
     */
    private suspend fun directReceiveDecryption(
        message: IndexerContextualMessage,
        wallet: StoredWallet,
        expectedRecipientAddress: String?
    ): DirectChatReceiveDecryption? {
        val envelope = IndexerChatClient.contextualPayloadEnvelope(message) ?: return null
        return DirectChatReceiveDecryptor.decrypt(
            walletRepository = walletRepository,
            payload = envelope,
            binding = DirectChatReceiveDecryptor.contextualBinding(
                legacyRecipientAddress = wallet.address,
                explicitRecipientAddress = expectedRecipientAddress,
                senderAddress = message.sender,
                routeAlias = message.alias
            )
        )
    }

    /**
     * Failures other than cancellation are logged with sender and alias cut to 16 characters and
     * yield an empty list; only Exception is caught, so Errors still propagate.
     */
    private suspend fun fetchContextualMessagesBySenderOrEmpty(
        senderAddress: String,
        alias: String,
        limit: Int
    ): List<IndexerContextualMessage> =
        try {
            indexerClient.fetchContextualMessagesBySender(
                senderAddress = senderAddress,
                alias = alias,
                limit = limit
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(
                "AlneMexContextualSync",
                "Contextual sync skipped " +
                    "sender=${senderAddress.take(16)}... " +
                    "alias=${alias.take(16)}... " +
                    "error=${error.javaClass.simpleName}: ${error.message.orEmpty()}"
            )
            emptyList()
        }

    /**
     * Same handling for the Kaspa probe client, without an alias.
     */
    private suspend fun fetchRecentContextualMessagesBySenderOrEmpty(
        senderAddress: String,
        limit: Int
    ): List<IndexerContextualMessage> =
        try {
            kaspaProbeClient.fetchRecentContextualMessagesBySender(
                senderAddress = senderAddress,
                limit = limit
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(
                "AlneMexContextualSync",
                "Contextual probe skipped sender=${senderAddress.take(16)}... " +
                    "error=${error.javaClass.simpleName}: ${error.message.orEmpty()}"
            )
            emptyList()
        }

    /**
     * A new ingestor is built per pass; its follow-up callbacks go through
     * runOrDeferPostCommitEffect, so they wait for the sink when one is set.
     */
    private fun contextualMessageIngestor(): ContextualMessageLocalIngestor =
        ContextualMessageLocalIngestor(
            appContext = appContext,
            contactRepository = database.let { ContactRepository(it) },
            conversationRepository = database.let { ConversationRepository(it) },
            messageRepository = database.let { MessageRepository(it) },
            receiptRepository = database.let { MessageReceiptRepository(it) },
            contactRequestRepository = database.let { ContactRequestRepository(it) },
            contactRequestQuarantineRepository = database.let { ContactRequestQuarantineRepository(it) },
            groupRepository = database.let { GroupRepository(it) },
            relayDataServerSettingsStore = appContext?.let { RelayDataServerSettingsStore(it.applicationContext) },
            profileStore = appContext?.let { AlneMexProfileStore(it.applicationContext) },
            contactPreferencesStore = appContext?.let { ContactChatPreferencesStore(it.applicationContext) },
            enqueueControlPayload = { payload ->
                runOrDeferPostCommitEffect {
                    followUpConversationControl(payload)
                }
            },
            prepareLiveAcceptedResponse = { payload ->
                prepareLiveAcceptedChainResponse(
                    control = payload,
                    // Fall back to a fresh conversation when none is stored yet
                    conversation = database.conversationDao().get(payload.conversationId)
                        ?: ConversationEntity(
                            payload.conversationId,
                            payload.peerAddress,
                            null,
                            System.currentTimeMillis(),
                            null
                        ),
                    walletRepository = walletRepository,
                    database = database,
                    contactPreferencesStore = appContext?.let { ContactChatPreferencesStore(it.applicationContext) }
                )
            },
            onAlneMexCapabilityInviteVerified = { peerAddress ->
                runOrDeferPostCommitEffect {
                    followUpPresenceAck(peerAddress)
                }
            },
            onStableMessageStored = {
                runOrDeferPostCommitEffect {
                    followUpStableContextualSync()
                }
            },
            decryptPayload = DecryptKasiaPayloadFunction(walletRepository),
            postCommitEffectSink = postCommitEffectSink
        )

    /**
     * With a sink the effect is handed over and not run here; without one it runs inline before
     * this call returns.
     */
    private suspend fun runOrDeferPostCommitEffect(effect: suspend () -> Unit) {
        val sink = postCommitEffectSink
        if (sink != null) {
            sink.defer(effect)
            return
        }
        effect()
    }

    /**
     * Ingests prepared handshakes, inbound before outbound, with one shared ingestor, and returns
     * the imported count with the ids this stage processed.
     */
    private suspend fun ingestPreparedHandshakes(
        wallet: StoredWallet,
        prepared: PreparedPeerPass,
        alreadyProcessedWithoutStableMessage: Set<String>,
        scopeIsCurrent: () -> Boolean
    ): PreparedIndexerIngestResult {
        // With no handshakes, no ingestor is built.
        if (prepared.incomingHandshakes.isEmpty() && prepared.outgoingHandshakes.isEmpty()) {
            return PreparedIndexerIngestResult(0, emptySet())
        }
        // One instance is given both to the ingestor and to each ingestPreparedHandshakesIfNeeded call.
        val messageRepository = MessageRepository(database)
        val ingestor = IndexerHandshakeLocalIngestor(
            contactRepository = ContactRepository(database),
            contactRequestRepository = ContactRequestRepository(database),
            conversationRepository = ConversationRepository(database),
            messageRepository = messageRepository,
            walletRepository = walletRepository,
            contactPreferencesStore = appContext?.let { ContactChatPreferencesStore(it.applicationContext) }
        )
        // Shared by every call below, so a handshake present in both lists is checked as already
        // processed the second time.
        val processedByThisPass = LinkedHashSet<String>()
        // Incremented by ingestPreparedHandshakesIfNeeded for each imported message
        val importedMessages = Ref.IntRef()
        prepared.incomingHandshakes.forEach { handshake ->
            ingestPreparedHandshakesIfNeeded(
                scopeIsCurrent,
                messageRepository,
                alreadyProcessedWithoutStableMessage,
                processedByThisPass,
                importedMessages,
                ingestor,
                wallet,
                prepared,
                handshake,
                "inbound"
            )
        }
        prepared.outgoingHandshakes.forEach { handshake ->
            ingestPreparedHandshakesIfNeeded(
                scopeIsCurrent,
                messageRepository,
                alreadyProcessedWithoutStableMessage,
                processedByThisPass,
                importedMessages,
                ingestor,
                wallet,
                prepared,
                handshake,
                "outbound"
            )
        }
        return PreparedIndexerIngestResult(importedMessages.element, processedByThisPass)
    }

    private suspend fun ingestPreparedHandshakesIfNeeded(
        scopeIsCurrent: () -> Boolean,
        messageRepo: MessageRepository,
        alreadyProcessedIndexerTxIds: Set<String>,
        processedIndexerTxIds: MutableSet<String>,
        ingestedCount: Ref.IntRef,
        ingestor: IndexerHandshakeLocalIngestor,
        wallet: StoredWallet,
        prepared: PreparedPeerPass,
        handshake: IndexerHandshake,
        source: String
    ) {
        requirePeerScopeCurrent(scopeIsCurrent)
        val txId = handshake.txId.trim().lowercase(Locale.US)
        // Ids from earlier stages and from this stage both count; shouldProcessIndexerControlTxId
        // decides whether a processed control transaction still needs work.
        val alreadyProcessed = txId in alreadyProcessedIndexerTxIds || txId in processedIndexerTxIds
        if (!messageRepo.shouldProcessIndexerControlTxId(txId, alreadyProcessed)) return
        ingestedCount.element += ingestor.ingest(
            handshake = handshake,
            walletAddress = wallet.address,
            direction = source,
            expectedPeerAddress = prepared.peerAddress
        )
        requirePeerScopeCurrent(scopeIsCurrent)
        // Recorded after the second scope check, whatever the number of imported messages,
        // including 0.
        processedIndexerTxIds += txId
    }

    /**
     * Same pattern as the handshake stage, for payments; the ids passed in already include
     * contextual and handshake ids.
     */
    private suspend fun ingestPreparedPayments(
        wallet: StoredWallet,
        prepared: PreparedPeerPass,
        alreadyProcessedIndexerTxIds: Set<String>,
        scopeIsCurrent: () -> Boolean
    ): PreparedIndexerIngestResult {
        if (prepared.incomingPayments.isEmpty() && prepared.outgoingPayments.isEmpty()) {
            return PreparedIndexerIngestResult(0, emptySet())
        }

        val messageRepository = MessageRepository(database)
        val ingestor = IndexerPaymentLocalIngestor(
            contactRepository = ContactRepository(database),
            conversationRepository = ConversationRepository(database),
            messageRepository = messageRepository,
            walletRepository = walletRepository,
            contactPreferencesStore = appContext?.let { ContactChatPreferencesStore(it.applicationContext) }
        )
        val processedIndexerTxIds = linkedSetOf<String>()
        val ingestedCount = Ref.IntRef()
        prepared.incomingPayments.forEach { payment ->
            ingestPreparedPaymentsIfNeeded(
                scopeIsCurrent = scopeIsCurrent,
                messageRepository = messageRepository,
                alreadyProcessedIndexerTxIds = alreadyProcessedIndexerTxIds,
                processedIndexerTxIds = processedIndexerTxIds,
                ingestedCount = ingestedCount,
                ingestor = ingestor,
                wallet = wallet,
                payment = payment,
                source = "inbound"
            )
        }
        prepared.outgoingPayments.forEach { payment ->
            ingestPreparedPaymentsIfNeeded(
                scopeIsCurrent,
                messageRepository,
                alreadyProcessedIndexerTxIds,
                processedIndexerTxIds,
                ingestedCount,
                ingestor,
                wallet,
                payment,
                "outbound"
            )
        }
        return PreparedIndexerIngestResult(ingestedCount.element, processedIndexerTxIds)
    }

    private suspend fun ingestPreparedPaymentsIfNeeded(
        scopeIsCurrent: () -> Boolean,
        messageRepository: MessageRepository,
        alreadyProcessedIndexerTxIds: Set<String>,
        processedIndexerTxIds: MutableSet<String>,
        ingestedCount: Ref.IntRef,
        ingestor: IndexerPaymentLocalIngestor,
        wallet: StoredWallet,
        payment: IndexerPayment,
        source: String
    ) {
        requirePeerScopeCurrent(scopeIsCurrent)
        val txId = payment.txId.trim().lowercase(Locale.US)
        val alreadyProcessed = txId in alreadyProcessedIndexerTxIds || txId in processedIndexerTxIds
        if (!messageRepository.shouldProcessIndexerControlTxId(txId, alreadyProcessed)) return
        ingestedCount.element += ingestor.ingest(
            payment = payment,
            walletAddress = wallet.address,
            direction = source
        )
        requirePeerScopeCurrent(scopeIsCurrent)
        processedIndexerTxIds += txId
    }

    /**
     * Creates a repository per call and asks whether a stable message exists for the id.
     */
    private suspend fun hasStableMessage(txId: String): Boolean {
        return MessageRepository(database).hasStableMessageForIndexerTxId(txId)
    }

    /**
     * Builds full-sync routing: for each conversation, then each contact, the peer is added for
     * probing, its Kasia base alias maps to it, and each canonical modern alias maps to it as
     * peer, to the wallet as receiver, and becomes an incoming query.
     */
    private fun contextualRouting(
        wallet: StoredWallet,
        contacts: List<ContactEntity>,
        conversations: List<ConversationEntity>
    ): ContextualRouting {
        val aliases = mutableListOf<String>()
        val aliasTargets = mutableMapOf<String, String>()
        val canonicalTargets = mutableMapOf<String, String>()
        val canonicalQueries = mutableListOf<IndexerContextualQuery>()
        val peers = linkedSetOf<String>()

        conversations.forEach { conversation ->
            addPeer(peers, conversation.peerAddress)
            addKasiaAlias(aliases, aliasTargets, conversation.alias, conversation.peerAddress)
            addCanonicalModern(wallet, canonicalTargets, canonicalQueries, aliases, aliasTargets, conversation.peerAddress)
        }
        // Contacts run after conversations, so when both carry the same alias with different
        // addresses, the contact's address wins in peersByAlias.
        contacts.forEach { contact ->
            addPeer(peers, contact.address)
            addKasiaAlias(aliases, aliasTargets, contact.alias, contact.address)
            addCanonicalModern(wallet, canonicalTargets, canonicalQueries, aliases, aliasTargets, contact.address)
        }

        return ContextualRouting(
            aliases = aliases.distinct(),
            peersByAlias = aliasTargets,
            receiversByAlias = canonicalTargets,
            incomingQueries = canonicalQueries.distinct(),
            peerAddresses = peers.toList()
        )
    }

    private fun addPeer(peers: MutableSet<String>, address: String?) {
        val normalized = address?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // Only addresses with a kaspa: or kaspatest: prefix, ignoring case, are probed.
        if (normalized.startsWith("kaspa:", ignoreCase = true) ||
            normalized.startsWith("kaspatest:", ignoreCase = true)
        ) {
            peers += normalized
        }
    }

    private fun addAlias(
        aliases: MutableList<String>,
        targets: MutableMap<String, String>,
        alias: String?,
        target: String? = null
    ) {
        // Blank aliases are ignored; an alias repeated with another target overwrites the earlier
        // target.
        val trimmed = alias?.trim()?.takeIf { it.isNotEmpty() } ?: return
        aliases += trimmed
        target?.let { targets[trimmed] = it }
    }

    private fun addKasiaAlias(
        aliases: MutableList<String>,
        aliasTargets: MutableMap<String, String>,
        alias: String?,
        target: String? = null
    ) {
        // Only aliases that ContextualAliasPolicy reduces to a Kasia base alias are added, in
        // their base form.
        addAlias(aliases, aliasTargets, ContextualAliasPolicy.kasiaBaseAliasOrNull(alias), target)
    }

    private fun addCanonicalModern(
        wallet: StoredWallet,
        canonicalTargets: MutableMap<String, String>,
        canonicalQueries: MutableList<IndexerContextualQuery>,
        aliases: MutableList<String>,
        aliasTargets: MutableMap<String, String>,
        peer: String?
    ) {
        // A null peer adds nothing; canonical aliases use the peer as sender and the wallet as
        // receiver.
        if (peer == null) return
        ContextualAliasPolicy.canonicalModernRouteRegistrationAliases(
            senderWallet = peer,
            receiverWallet = wallet.address
        ).forEach { registrationAlias ->
            addAlias(aliases, aliasTargets, registrationAlias, peer)
            canonicalTargets[registrationAlias] = wallet.address
            canonicalQueries += IndexerContextualQuery(
                senderAddress = peer,
                alias = registrationAlias
            )
        }
    }

    /**
     * State of the processed-id cache; both accessor methods hold this mutex while reading or
     * replacing it.
     */
    private val processedTxCacheMutex = Mutex()
    private var processedTxCacheWallet: String? = null
    private var processedTxCache: Set<String> = emptySet()

    /**
     * Returns the cached set for the wallet, reloading it from the repository when the normalized
     * wallet differs from the cached one, e.g. after a wallet switch.
     */
    private suspend fun knownProcessedTxIds(walletAddress: String): Set<String> {
        processedTxCacheMutex.withLock {
            val normalizedWallet = walletAddress.trim().lowercase(Locale.US)
            if (normalizedWallet != processedTxCacheWallet) {
                processedTxCache = processedTxRepository.processedTxIds(walletAddress)
                processedTxCacheWallet = normalizedWallet
            }
            return processedTxCache
        }
    }

    /**
     * Persists the normalized, non-empty, distinct ids and appends them to the cache, capped at
     * TX_ID_CACHE_LIMIT. Example: 4094 cached plus 5 new ids gives 4099, and takeLast drops the 3
     * oldest. The cache is replaced, not mutated, so sets returned earlier keep their contents.
     */
    private suspend fun markProcessedTxIds(walletAddress: String, txIds: Collection<String>) {
        processedTxCacheMutex.withLock {
            val normalized = txIds.map { it.trim().lowercase(Locale.US) }
                .filter { it.isNotEmpty() }
                .distinct()
            if (normalized.isEmpty()) return
            val normalizedWallet = walletAddress.trim().lowercase(Locale.US)
            if (normalizedWallet != processedTxCacheWallet) {
                processedTxCache = processedTxRepository.processedTxIds(walletAddress)
                processedTxCacheWallet = normalizedWallet
            }
            processedTxRepository.markProcessed(walletAddress, normalized)
            // Keep only the most recent ids in memory.
            processedTxCache = (processedTxCache.toList() + normalized).takeLast(TX_ID_CACHE_LIMIT).toSet()
        }
    }

    /**
     * Collects Kasia base aliases for the peer from every stored conversation and contact with the
     * same address, ignoring case, and, when a context is set, from the peer's chat preferences.
     */
    private suspend fun kasiaAliasesForPeer(peerAddress: String): List<String> {
        val normalizedPeer = peerAddress.trim().lowercase(Locale.ROOT)
        if (normalizedPeer.isEmpty()) return emptyList()
        val aliases = mutableListOf<String>()
        database.conversationDao().listConversations()
            .filter { it.peerAddress.trim().lowercase(Locale.ROOT) == normalizedPeer }
            .forEach { conversation ->
                addKasiaAlias(aliases, conversation.alias)
            }
        database.contactDao().listContacts()
            .filter { it.address.trim().lowercase(Locale.ROOT) == normalizedPeer }
            .forEach { contact ->
                addKasiaAlias(aliases, contact.alias)
            }
        appContext?.let { context ->
            val applicationContext = context.applicationContext
            // Preferences are loaded with the untrimmed peer address, unlike the trimmed,
            // lowercased comparison above.
            val preferences = ContactChatPreferencesStore(applicationContext).load(peerAddress)
            addKasiaAlias(aliases, preferences.lastKasiaAlias)
            addKasiaAlias(aliases, preferences.preferredCompatibleOutgoingAlias)
            preferences.legacyIncomingAliases.forEach { addKasiaAlias(aliases, it) }
            preferences.legacyOutgoingAliases.forEach { addKasiaAlias(aliases, it) }
        }
        // Duplicates across sources are removed, keeping first-seen order.
        return aliases.distinct()
    }

    private fun addKasiaAlias(output: MutableList<String>, alias: String?) {
        ContextualAliasPolicy.kasiaBaseAliasOrNull(alias)?.let(output::add)
    }
}

/**
 * Throwing CancellationException lets it pass through the catch blocks here that rethrow
 * cancellation, so a stale scope aborts the whole pass.
 */
internal fun requirePeerScopeCurrent(scopeIsCurrent: () -> Boolean) {
    if (!scopeIsCurrent()) {
        throw CancellationException("Contextual peer sync belongs to an inactive wallet scope.")
    }
}

private suspend fun <T> runSuspendCatchingPreservingCancellation(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (cause: CancellationException) {
    throw cause
} catch (cause: Throwable) {
    Result.failure(cause)
}

/**
 * Fields not named here keep their constructor defaults.
 */
internal fun emptyIndexerChatSnapshot(): IndexerChatSnapshot = IndexerChatSnapshot(
    incomingHandshakes = emptyList(),
    outgoingHandshakes = emptyList(),
    incomingPayments = emptyList(),
    outgoingPayments = emptyList(),
)

/**
 * Adds field by field, e.g. (1, 1, 0) plus (3, 2, 1) gives (4, 3, 1).
 */
internal operator fun ContextualChatSyncResult.plus(
    other: ContextualChatSyncResult,
): ContextualChatSyncResult = ContextualChatSyncResult(
    fetched = fetched + other.fetched,
    inserted = inserted + other.inserted,
    observedAliases = observedAliases + other.observedAliases,
)

// Keeps the candidates whose normalized tx id the repository still wants processed;
// ids found in continuationTxIds are allowed as internal continuations.
private suspend fun <T> preparePeerPassCandidates(
    repository: MessageRepository,
    continuationTxIds: Set<String>,
    candidates: List<T>,
    txIdOf: (T) -> String,
): List<T> {
    // In preparePeerPass the persisted processed-id snapshot is passed as continuationTxIds.
    return candidates.filter { candidate ->
        val txId = txIdOf(candidate).trim().lowercase(Locale.US)
        repository.shouldProcessIndexerControlTxId(
            txId = txId,
            wasProcessedControl = txId in continuationTxIds,
        )
    }
}

