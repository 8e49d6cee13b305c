/*
 * Guards a peer's direct-invite local tuple: a barrier snapshot keyed by a hash of the peer
 * address, the inbound dedupe snapshot it points to, one contact and one conversation. The marker
 * check only looks for a barrier-kind snapshot at that hash. Removal decodes the barrier and the
 * dedupe, cross-checks them with the contact and conversation rows, deletes all four rows and
 * requires exactly one deleted row from each. Inconsistent state throws
 * DirectInviteD6LocalStateConflictException, while a null address or hash, or a missing barrier,
 * yields false or null.
 */
package com.alnemex.android.db

import com.alnemex.android.growth.DirectInviteRecoveryV3CompletionHashes
import com.alnemex.android.growth.DirectInviteRecoveryV3LocalConversationIdentity
import com.alnemex.android.growth.DirectInviteRecoveryV3LocalSnapshotContract

object DirectInviteD6LocalStateProtection {
    const val peerBarrierKind = "contact_growth_direct_invite_peer_barrier_v1"
    const val inboundDedupeKind = "contact_growth_direct_invite_inbound_dedupe_v1"

    /**
     * True only for the two kinds above.
     */
    fun isProtectedKind(kind: String): Boolean = kind == peerBarrierKind || kind == inboundDedupeKind

    fun isByteExactExisting(
        existing: StateSnapshotEntity,
        incoming: StateSnapshotEntity,
    ): Boolean {
        // Only key, kind and json are compared, each for exact equality.
        return existing.key == incoming.key &&
            existing.kind == incoming.kind &&
            existing.json == incoming.json
    }
}

suspend fun AlneMexDatabase.hasDirectInviteD6TupleMarker(canonicalPeerAddress: String?): Boolean {
    val markerHash =
        DirectInviteRecoveryV3CompletionHashes.localContactId(canonicalPeerAddress ?: return false) ?: return false
    // No snapshot at the hash means no marker, and a snapshot of any other kind also gives false.
    val snapshot = stateSnapshotDao().get(markerHash) ?: return false
    return snapshot.kind == "contact_growth_direct_invite_peer_barrier_v1"
}

/**
 * Removes the barrier snapshot, its inbound dedupe snapshot, the conversation and the contact
 * for the peer, after checking that all of them are present and consistent with each other.
 */
suspend fun AlneMexDatabase.removeDirectInviteD6WholeTuple(
    canonicalPeerAddress: String?,
): DirectInviteD6WholeTupleRemoval? {
    val markerHash =
        DirectInviteRecoveryV3CompletionHashes.localContactId(canonicalPeerAddress ?: return null) ?: return null
    val marker = stateSnapshotDao().get(markerHash) ?: return null
    // Here a snapshot at the marker hash that is not a barrier is a conflict, whereas
    // hasDirectInviteD6TupleMarker just returns false for it.
    if (marker.kind != "contact_growth_direct_invite_peer_barrier_v1") {
        throw DirectInviteD6LocalStateConflictException("whole_tuple_barrier_kind")
    }
    val barrier =
        DirectInviteRecoveryV3LocalSnapshotContract.decodeBarrier(marker.json)
            ?: throw DirectInviteD6LocalStateConflictException("whole_tuple_barrier_payload")
    // The barrier names its dedupe snapshot by hash, so a missing row is a conflict.
    val dedupe =
        stateSnapshotDao().get(barrier.inboundDedupeHash)
            ?: throw DirectInviteD6LocalStateConflictException("whole_tuple_missing_dedupe")
    val dedupePayload =
        DirectInviteRecoveryV3LocalSnapshotContract.decodeDedupe(dedupe.json)
            ?: throw DirectInviteD6LocalStateConflictException("whole_tuple_dedupe_payload")
    val identity = DirectInviteRecoveryV3LocalConversationIdentity.id(canonicalPeerAddress)
    // Zero or several matching rows both leave contact null, which the preflight then rejects.
    val contact =
        contactDao()
            .listByCanonicalAddress(canonicalPeerAddress)
            .takeIf { it.size == 1 }
            ?.single()
    val conversation =
        conversationDao()
            .listByCanonicalPeerAddress(canonicalPeerAddress)
            .takeIf { it.size == 1 }
            ?.single()
    // Every link must agree: the dedupe kind, the dedupe pointing back at the marker hash, a
    // matching record hash and revision, and a contact and conversation bound to this exact
    // address and identity.
    if (
        dedupe.kind != "contact_growth_direct_invite_inbound_dedupe_v1" ||
        dedupePayload.localContactIdHash != markerHash ||
        barrier.canonicalRecordSha256 != dedupePayload.canonicalRecordSha256 ||
        barrier.recordRevision != dedupePayload.recordRevision ||
        contact == null ||
        contact.address != canonicalPeerAddress ||
        conversation == null ||
        conversation.id != identity ||
        conversation.peerAddress != canonicalPeerAddress
    ) {
        throw DirectInviteD6LocalStateConflictException("whole_tuple_preflight")
    }
    // The deletes run in the order dedupe, barrier, conversation, contact; the counts are checked
    // only after all four calls.
    val deletedDedupeRows = stateSnapshotDao().deleteRaw(dedupe.key)
    val deletedBarrierRows = stateSnapshotDao().deleteRaw(marker.key)
    val deletedConversationRows = conversationDao().deleteRaw(identity)
    val deletedContactRows = contactDao().deleteRaw(canonicalPeerAddress)
    if (
        deletedDedupeRows != 1 ||
        deletedBarrierRows != 1 ||
        deletedConversationRows != 1 ||
        deletedContactRows != 1
    ) {
        throw DirectInviteD6LocalStateConflictException("whole_tuple_delete")
    }
    // On success this is 1 contact row, 1 conversation row and 2 snapshot rows.
    return DirectInviteD6WholeTupleRemoval(
        contactRows = deletedContactRows,
        conversationRows = deletedConversationRows,
        snapshotRows = deletedDedupeRows + deletedBarrierRows,
    )
}

/**
 * Non-extension forms with distinct JVM names that forward to the extension functions.
 */
@JvmName("hasDirectInviteD6TupleMarkerOf")
suspend fun hasDirectInviteD6TupleMarker(database: AlneMexDatabase, canonicalPeerAddress: String?): Boolean =
    database.hasDirectInviteD6TupleMarker(canonicalPeerAddress)

@JvmName("removeDirectInviteD6WholeTupleOf")
suspend fun removeDirectInviteD6WholeTuple(database: AlneMexDatabase, canonicalPeerAddress: String?): DirectInviteD6WholeTupleRemoval? =
    database.removeDirectInviteD6WholeTuple(canonicalPeerAddress)
