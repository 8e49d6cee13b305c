/*
 * Holds one wallet root's known addresses, its evidence graph state and its clusters, and answers
 * linkage questions by treating the evidence address pairs as an undirected graph. linkage first
 * searches only publicly linked evidence and then searches all evidence, so the strongest level
 * that connects the two addresses is the one returned.
 */
package com.alnemex.android.wallet.privacy

data class WalletPrivacySnapshot(
    val walletRootId: String,
    val addresses: List<String>,
    val state: WalletPrivacyGraphState,
    val clusters: List<WalletPrivacyCluster>,
) {
    fun linkage(
        firstAddress: String,
        secondAddress: String,
    ): WalletPrivacyLinkageLevel {
        // Inputs are trimmed and lowercased, then matched exactly against the stored address
        // strings.
        val first = firstAddress.trim().lowercase()
        val second = secondAddress.trim().lowercase()
        val known = addresses.toHashSet()
        // An address that is not in this snapshot is reported as Separated instead of raising an
        // error.
        if (first !in known || second !in known) {
            return WalletPrivacyLinkageLevel.Separated
        }
        // Identical addresses count as publicly linked without consulting any evidence.
        if (first == second) return WalletPrivacyLinkageLevel.PubliclyLinked
        val publicEvidence = state.evidence.filter {
            it.linkageLevel == WalletPrivacyLinkageLevel.PubliclyLinked
        }
        // Example: with A–B publicly linked and B–C possibly linked, A and B are PubliclyLinked,
        // but A and C are only PossiblyLinked because this first search drops the B–C edge.
        if (isConnected(first, second, publicEvidence)) {
            return WalletPrivacyLinkageLevel.PubliclyLinked
        }
        return if (isConnected(first, second, state.evidence)) {
            WalletPrivacyLinkageLevel.PossiblyLinked
        } else {
            WalletPrivacyLinkageLevel.Separated
        }
    }

    fun clusterContaining(address: String): WalletPrivacyCluster? {
        val normalized = address.trim().lowercase()
        // Returns the first cluster whose members contain the normalised address, or null when
        // none does.
        return clusters.firstOrNull { normalized in it.members }
    }

    // Breadth-first search over the undirected graph built from the evidence pairs.
    private fun isConnected(
        start: String,
        target: String,
        evidence: List<WalletPrivacyEvidence>,
    ): Boolean {
        val adjacency = HashMap<String, MutableList<String>>()
        evidence.forEach { relation ->
            adjacency.getOrPut(relation.addressA) { mutableListOf() }.add(relation.addressB)
            adjacency.getOrPut(relation.addressB) { mutableListOf() }.add(relation.addressA)
        }
        val visited = hashSetOf(start)
        val queue = ArrayDeque<String>().apply { add(start) }
        while (queue.isNotEmpty()) {
            // The start node is already marked visited, so start equal to target would return
            // false here; linkage handles that case before calling.
            for (next in adjacency[queue.removeFirst()].orEmpty()) {
                if (visited.add(next)) {
                    if (next == target) return true
                    queue.add(next)
                }
            }
        }
        return false
    }
}
