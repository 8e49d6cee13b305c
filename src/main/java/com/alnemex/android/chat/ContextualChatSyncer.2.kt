package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ProcessedIndexerTxRepository
import com.alnemex.android.push.AlneMexPushPostCommitEffectSink
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex

class ContextualChatSyncer(
    private val database: AlneMexDatabase,
    private val walletRepository: WalletRepository,
    private val appContext: Context? = null,
    private val indexerClient: IndexerChatClient = IndexerChatClient(),
    private val kaspaProbeClient: KaspaContextualTxProbeClient = KaspaContextualTxProbeClient(),
    private val postCommitEffectSink: AlneMexPushPostCommitEffectSink? = null,
) {
    private val processedTxRepository = ProcessedIndexerTxRepository(database)
    private val processedTxCacheMutex = Mutex()
    private var processedTxCacheWallet: String? = null
    private var processedTxCache: Set<String> = emptySet()
    private val activeQuotedTargetBackfills = mutableSetOf<String>()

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
        // The wallet is already loaded, so the scope is always treated as current.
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
        val address = walletAddress.trim()
        val peer = peerAddress.trim()
        // Blank input returns zero counts and never enters the shared in-flight run.
        if (address.isBlank() || peer.isBlank()) return ContextualChatSyncResult(0, 0, 0)
        // A target id counts only if it is exactly 64 characters after trimming and lowercasing.
        // Any other value becomes null, and the run is untargeted rather than rejected.
        val normalizedTargetTxId = targetTxId?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.length == 64 }
        // The signature decides which calls share a run. Limits are clamped at zero first, so -5
        // and 0 give the same key, and a padded or upper-case target joins the lowercase one. With
        // no target, the key starts with an empty field, for example ":50:25:50:true:true".
        return peerSingleFlight.run(
            walletAddress = address,
            peerAddress = peer,
            requestSignature = listOf(
                normalizedTargetTxId.orEmpty(),
                contextualFetchLimit.coerceAtLeast(0),
                kaspaProbeFetchLimit.coerceAtLeast(0),
                handshakeFetchLimit.coerceAtLeast(0),
                includeHandshakes,
                includePayments,
            ).joinToString(":"),
        ) {
            if (!scopeIsCurrent()) return@run ContextualChatSyncResult(0, 0, 0)
            // Scope is checked again after the wallet loads, because the load can suspend while
            // the scope goes stale. A stale result is discarded and zero counts are returned.
            val wallet = loadWallet().takeIf { scopeIsCurrent() } ?: return@run ContextualChatSyncResult(0, 0, 0)
            // Routing is built from the wallet alone, with no contacts or conversations, so the
            // requested peer reaches each phase only through extraPeers.
            val routing = contextualRouting(
                wallet = wallet,
                contacts = emptyList(),
                conversations = emptyList(),
            )
            routing.candidatesFor(
                scope = ContextualRelationshipScope.Handshake,
                extraPeers = listOf(peer),
            ).let { handshakeCandidates ->
                if (!includeHandshakes || handshakeCandidates.isEmpty()) {
                    ContextualChatSyncResult(0, 0, 0)
                } else {
                    // Cancellation or a stale scope at this point gives zero counts, and no
                    // handshake sync starts.
                    if (!currentCoroutineContext().isActive || !scopeIsCurrent()) return@let ContextualChatSyncResult(0, 0, 0)
                    syncWithRouting(
                        wallet = wallet,
                        routing = routing.filtered(
                            handshakePeers = handshakeCandidates.map { it.address },
                            paymentPeers = emptyList(),
                            receiptPeers = emptyList(),
                        ),
                        fetchLimit = handshakeFetchLimit,
                    )
                }
            }.let { handshakeResult ->
                routing.candidatesFor(
                    scope = ContextualRelationshipScope.Payment,
                    extraPeers = listOfNotNull(normalizedTargetTxId.takeIf { includePayments }).map { peer },
                ).let { paymentCandidates ->
                    if ((!includePayments && normalizedTargetTxId == null) || paymentCandidates.isEmpty()) {
                        ContextualChatSyncResult(0, 0, 0)
                    } else {
                        // Stopping here returns the handshake counts as the whole result and skips
                        // the sum below, so completed handshake work is still reported.
                        if (!currentCoroutineContext().isActive || !scopeIsCurrent()) return@let handshakeResult
                        syncWithRouting(
                            wallet = wallet,
                            routing = routing.filtered(
                                handshakePeers = emptyList(),
                                paymentPeers = paymentCandidates.map { it.address },
                                receiptPeers = emptyList(),
                                paymentTargetTxIdsByPeer = normalizedTargetTxId
                                    ?.takeIf { includePayments }
                                    ?.let { mapOf(peer to setOf(it)) }
                                    .orEmpty(),
                            ),
                            fetchLimit = contextualFetchLimit,
                            probeLimit = kaspaProbeFetchLimit,
                        )
                    }.let { paymentResult ->
                        ContextualChatSyncResult(
                            handshakes = handshakeResult.handshakes + paymentResult.handshakes,
                            payments = handshakeResult.payments + paymentResult.payments,
                            receipts = handshakeResult.receipts + paymentResult.receipts,
                        )
                    }
                }
            }
        }
    }

    private companion object {
        const val processedTxCacheLimit = 4096
        const val syncLogTag = "AlneMexContextualSync"

        // Shared across instances so concurrent syncs of the same peer collapse into one run.
        val peerSingleFlight = ContextualPeerSingleFlight()
    }
}
