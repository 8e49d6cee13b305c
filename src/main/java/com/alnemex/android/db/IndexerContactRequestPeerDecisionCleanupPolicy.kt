/*
 * Decides whether a stored contact-request decision snapshot can be removed after its requests are
 * gone. It returns true only when no requests remain for the peer, the snapshot has the decision
 * kind, and its JSON parses. Both its requestKey and its peerAddress must also match, after
 * canonical(), one of the removed keys and the given peer.
 */
package com.alnemex.android.db

import org.json.JSONObject

internal object IndexerContactRequestPeerDecisionCleanupPolicy {
    fun shouldRemoveOrphanedPeerDecision(
        snapshot: StateSnapshotEntity?,
        removedRequestKeys: Set<String>,
        peerAddress: String,
        hasRemainingRequestsForPeer: Boolean,
    ): Boolean {
        if (snapshot == null || hasRemainingRequestsForPeer) return false
        if (snapshot.kind != "alnemex/contact-request-decision-v1") return false
        val requestKeys = removedRequestKeys
            .map { it.canonical() }
            .filter(String::isNotEmpty)
            .toSet()
        val expectedPeerAddress = peerAddress.canonical()
        // Blank inputs end the check with false before any JSON is parsed.
        if (requestKeys.isEmpty() || expectedPeerAddress.isEmpty()) return false
        // Malformed snapshot JSON counts as no match rather than throwing.
        val snapshotJson = runCatching { JSONObject(snapshot.json) }.getOrNull() ?: return false
        val decisionRequestKey = snapshotJson.optString("requestKey").canonical()
        val decisionPeerAddress = snapshotJson.optString("peerAddress").canonical()
        return decisionRequestKey in requestKeys && decisionPeerAddress == expectedPeerAddress
    }
}
