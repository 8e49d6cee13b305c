package com.alnemex.android.db

object DirectInviteD6LocalStateProtection {
    const val peerBarrierKind = "contact_growth_direct_invite_peer_barrier_v1"
    const val inboundDedupeKind = "contact_growth_direct_invite_inbound_dedupe_v1"

    /**
     * Exact, case-sensitive match against these two kinds only.
     */
    fun isProtectedKind(kind: String): Boolean = kind == peerBarrierKind || kind == inboundDedupeKind

    fun isByteExactExisting(
        existing: StateSnapshotEntity,
        incoming: StateSnapshotEntity,
    ): Boolean {
        // Only key, kind and json are compared. Other fields are ignored.
        return existing.key == incoming.key &&
            existing.kind == incoming.kind &&
            existing.json == incoming.json
    }
}
