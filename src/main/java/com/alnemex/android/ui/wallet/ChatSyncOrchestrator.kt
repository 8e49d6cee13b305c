/*
 * Turns app events into ChatSyncDecision values: startup, manual refresh, resume, chat-list
 * foreground, push delivery, opening a peer and opening requests. Each function is pure and keeps
 * no state, and it returns null when the event should not sync. Every decision turns on exactly
 * one of indexer sync and incremental sync. Push and peer-open decisions can narrow a run to one
 * peer with targetOnly. The foreground fallback instead passes up to two normalized peers.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.push.AlneMexPushSyncEvent
import java.util.Locale

/**
 * Stateless, so callers may invoke any method in any order without affecting later results.
 */
internal object ChatSyncOrchestrator {
    fun startup(hasWallet: Boolean): ChatSyncDecision? {
        if (!hasWallet) {
            return null
        }
        return ChatSyncDecision(
            trigger = ChatSyncTrigger.Startup,
            shouldSyncIndexerChats = false,
            shouldSyncIncrementalChats = true,
            shouldSyncPendingReceipts = false,
            shouldRetryPendingReceipts = false,
            reason = "startup",
            shouldBroadcastPendingOutbox = true,
            shouldResetInterruptedOutbox = true,
        )
    }

    /**
     * The only entry point that needs no wallet check; it always returns a full indexer sync with
     * pending receipts and outbox recovery.
     */
    fun manual(): ChatSyncDecision =
        ChatSyncDecision(
            trigger = ChatSyncTrigger.Manual,
            shouldSyncIndexerChats = true,
            shouldSyncIncrementalChats = false,
            shouldSyncPendingReceipts = true,
            shouldRetryPendingReceipts = false,
            reason = "manual",
            shouldBroadcastPendingOutbox = true,
            shouldResetInterruptedOutbox = true,
        )

    fun resume(
        hasWallet: Boolean,
        resumeSyncNonce: Int,
    ): ChatSyncDecision? {
        // A nonce of zero or below yields no decision, so only a positive nonce leads to a resume
        // sync.
        if (!hasWallet || resumeSyncNonce <= 0) {
            return null
        }
        return ChatSyncDecision(
            trigger = ChatSyncTrigger.Resume,
            shouldSyncIndexerChats = false,
            shouldSyncIncrementalChats = true,
            shouldSyncPendingReceipts = false,
            shouldRetryPendingReceipts = true,
            reason = "resume",
            shouldBroadcastPendingOutbox = true,
            shouldResetInterruptedOutbox = true,
        )
    }

    fun foregroundFallback(
        hasWallet: Boolean,
        peerAddresses: List<String>,
    ): ChatSyncDecision? {
        if (!hasWallet) {
            return null
        }
        // Zero recent-peer and recent-contact limits combined with a contextual limit of 20
        // confine the run to the explicit peers. That list may be empty when every input was blank
        // or a group.
        return ChatSyncDecision(
            trigger = ChatSyncTrigger.ForegroundFallback,
            shouldSyncIndexerChats = false,
            shouldSyncIncrementalChats = true,
            shouldSyncPendingReceipts = true,
            shouldRetryPendingReceipts = false,
            reason = "chat-list-foreground",
            explicitIncrementalPeerAddresses = normalizedNoPushDirectPeers(peerAddresses),
            targetOnly = false,
            recentPeerLimit = 0,
            recentContactLimit = 0,
            contextualFetchLimit = 20,
            shouldBroadcastPendingOutbox = true,
            shouldResetInterruptedOutbox = true,
        )
    }

    fun push(event: AlneMexPushSyncEvent): ChatSyncDecision {
        // The enum name is lowercased with a fixed locale, so a RECEIVED phase becomes "received".
        // The reason string keeps that raw phase even when the trigger falls back.
        val phase = event.phase.name.lowercase(Locale.US)
        val trigger = when (phase) {
            "received" -> ChatSyncTrigger.PushReceived
            "synced" -> ChatSyncTrigger.PushSynced
            "failed" -> ChatSyncTrigger.PushFailed
            else -> ChatSyncTrigger.PushReceived
        }
        // A null, empty or whitespace-only sender gives a null target, which turns this into a
        // general push sync.
        val target = event.sender?.trim()?.takeIf { it.isNotEmpty() }
        // With a sender, only that peer is synced and outbox broadcast and reset are skipped.
        // Without one, outbox work runs alongside the broad incremental sync.
        return ChatSyncDecision(
            trigger = trigger,
            shouldSyncIndexerChats = false,
            shouldSyncIncrementalChats = true,
            shouldSyncPendingReceipts = false,
            shouldRetryPendingReceipts = false,
            reason = "push-$phase",
            targetPeerAddress = target,
            targetTxId = event.txId,
            targetOnly = target != null,
            shouldBroadcastPendingOutbox = target == null,
            shouldResetInterruptedOutbox = target == null,
        )
    }

    fun peerOpened(peerAddress: String): ChatSyncDecision? {
        // Blank addresses and those beginning with lowercase "group:" produce null, so only direct
        // peers are opened for a targeted sync.
        val target = peerAddress.trim().takeIf { candidate ->
            candidate.isNotEmpty() && !candidate.startsWith("group:")
        } ?: return null
        return ChatSyncDecision(
            trigger = ChatSyncTrigger.PeerOpened,
            shouldSyncIndexerChats = false,
            shouldSyncIncrementalChats = true,
            shouldSyncPendingReceipts = false,
            shouldRetryPendingReceipts = false,
            reason = "compatible-peer-opened",
            targetPeerAddress = target,
            targetOnly = true,
        )
    }

    /**
     * Runs the indexer sync alone, with no receipt or outbox work.
     */
    fun requestsFallback(hasWallet: Boolean): ChatSyncDecision? {
        if (!hasWallet) {
            return null
        }
        return ChatSyncDecision(
            trigger = ChatSyncTrigger.RequestsOpened,
            shouldSyncIndexerChats = true,
            shouldSyncIncrementalChats = false,
            shouldSyncPendingReceipts = false,
            shouldRetryPendingReceipts = false,
            reason = "no-push-requests-opened",
        )
    }
}

/**
 * Trims each address and drops empty ones and any starting with "group:" in any case. It removes
 * case-insensitive duplicates, keeping the first spelling, and then keeps at most two. For
 * example, [" A1 ", "a1", "group:x", "B2", "C3"] becomes ["A1", "B2"].
 */
internal fun normalizedNoPushDirectPeers(peerAddresses: List<String>): List<String> =
    peerAddresses
        .asSequence()
        .map { peerAddress -> peerAddress.trim() }
        .filter { peerAddress ->
            peerAddress.isNotEmpty() && !peerAddress.startsWith("group:", ignoreCase = true)
        }
        .distinctBy { peerAddress -> peerAddress.lowercase(Locale.US) }
        .take(2)
        .toList()
