/*
 * Picks up to two peer addresses per call for one wallet, always leading with the most recent
 * conversation peer and filling the other slots from the remaining conversation and contact peers,
 * choosing those picked least recently. The wallet key, a running sequence counter and a per-peer
 * last-selection stamp persist across calls and are cleared when the normalized wallet changes or
 * is missing. Peers are trimmed, compared by lowercased key, deduplicated, and any key starting
 * with "group:" is dropped.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

internal const val noPushOverviewPeerBatchLimit = 2

internal class NoPushOverviewPeerRotation {
    private var walletKey: String? = null
    private var selectionSequence: Long = 0L
    private val lastSelectionByPeer = linkedMapOf<String, Long>()

    // Always keeps the most recent conversation peer and fills the remaining slots
    // with the peers that were selected least recently.
    @Synchronized
    fun nextBatch(
        walletAddress: String?,
        conversationPeersByRecency: List<String>,
        contactPeersByRecency: List<String>,
    ): List<String> {
        // A null or blank wallet clears all state and yields an empty batch.
        val normalizedWallet = normalizedKey(walletAddress) ?: run {
            reset(walletKey = null)
            return emptyList()
        }
        if (walletKey != normalizedWallet) {
            reset(walletKey = normalizedWallet)
        }

        val conversationAddresses = normalizedUniquePeers(conversationPeersByRecency)
        val mostRecentPeer = conversationAddresses.firstOrNull()
        val rotatingConversationPeers = conversationAddresses.drop(1).map(Peer::address)
        // Later conversation peers are listed before contacts, so ties favor them; the most recent
        // peer is filtered out even when it also appears among contacts.
        val rotatingPeers = normalizedUniquePeers(rotatingConversationPeers + contactPeersByRecency)
            .filterNot { peer -> peer.key == mostRecentPeer?.key }
        val rotatingKeys = rotatingPeers.map(Peer::key).toSet()
        // Drops stamps of peers no longer offered, so a returning peer counts as never selected.
        lastSelectionByPeer.keys.retainAll(rotatingKeys)

        // With a most recent peer one rotating slot remains; without one, both slots rotate.
        val rotatingSlots = noPushOverviewPeerBatchLimit - (if (mostRecentPeer == null) 0 else 1)
        // Unselected peers sort first via Long.MIN_VALUE and ties keep input order: for A stamped
        // 1, B stamped 2 and C unstamped, the order is C, A, B.
        val rotatingBatch = rotatingPeers
            .withIndex()
            .sortedWith(
                compareBy<IndexedValue<Peer>> { indexed ->
                    lastSelectionByPeer[indexed.value.key] ?: Long.MIN_VALUE
                }.thenBy { indexed -> indexed.index },
            )
            .take(rotatingSlots)
            .map(IndexedValue<Peer>::value)

        // Each chosen peer gets a fresh, higher stamp, which moves it behind all others in the
        // next rotation.
        rotatingBatch.forEach { peer ->
            selectionSequence += 1L
            lastSelectionByPeer[peer.key] = selectionSequence
        }

        // Returns the trimmed addresses as given, not the lowercased keys.
        return listOfNotNull(mostRecentPeer?.address)
            .plus(rotatingBatch.map(Peer::address))
            .take(noPushOverviewPeerBatchLimit)
    }

    private fun reset(walletKey: String?) {
        this.walletKey = walletKey
        selectionSequence = 0L
        lastSelectionByPeer.clear()
    }

    private fun normalizedUniquePeers(values: List<String>): List<Peer> =
        buildList {
            val seen = mutableSetOf<String>()
            values.forEach { value ->
                val address = value.trim()
                val key = normalizedKey(address) ?: return@forEach
                // Tested on the lowercased key, so "GROUP:" entries are excluded too.
                if (key.startsWith("group:")) return@forEach
                if (seen.add(key)) {
                    add(Peer(address = address, key = key))
                }
            }
        }

    private fun normalizedKey(value: String?): String? =
        value?.trim()?.lowercase(Locale.US)?.takeIf(String::isNotEmpty)

    private data class Peer(
        val address: String,
        val key: String,
    )
}
