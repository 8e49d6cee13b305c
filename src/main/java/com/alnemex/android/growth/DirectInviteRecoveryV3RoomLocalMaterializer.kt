/*
 * Writes a validated direct-invite recovery request into the local Room database and confirms
 * earlier writes. The result is a connected contact, its conversation and two state snapshots: an
 * inbound dedupe record keyed by the dedupe hash and a blocked peer barrier keyed by the local
 * contact hash. materialize validates the request and pre-checks the dedupe key. It then runs one
 * Room transaction that either confirms an earlier write of the same invite or writes contact,
 * conversation, dedupe and barrier in that order, reporting each step to the observer. Any
 * conflict is thrown as a private exception so the whole transaction rolls back. confirmHashes
 * re-reads the stored pair from the hashes alone and checks it against the contact and
 * conversation.
 */
package com.alnemex.android.growth

import androidx.room.withTransaction
import com.alnemex.android.backup.AlneMexBackupManager
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.StateSnapshotEntity
import java.util.Locale

/**
 * The observer defaults to a lambda that does nothing. An exception it throws before commit is
 * caught by materialize, rolls back the transaction and yields Failed.
 */
internal class DirectInviteRecoveryV3RoomLocalMaterializer(
    private val database: AlneMexDatabase,
    private val observer: DirectInviteRecoveryV3LocalTransactionObserver =
        DirectInviteRecoveryV3LocalTransactionObserver { },
) : DirectInviteRecoveryV3LocalMaterializationPort {
    // Returns GuardRejected for a malformed request or time, Conflict for any mismatch, Failed for
    // other exceptions, AlreadyExists when this exact invite was written before, or Materialized
    // after a fresh write.
    override suspend fun materialize(
        request: DirectInviteRecoveryV3LocalWriteRequest,
        nowMillis: Long,
    ): DirectInviteRecoveryV3LocalMaterializationResult {
        // validRequest recomputes the hashes from the request's own fields, so a request whose
        // hashes disagree with its address or transaction never reaches the database.
        if (!request.validRequest() || nowMillis <= 0L) {
            return DirectInviteRecoveryV3LocalMaterializationResult.GuardRejected
        }
        val dedupe = request.dedupePayload()
        val blockedBarrier = request.barrierPayload(DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked)
        // This read is outside the transaction and gives a cheap early Conflict when the key holds
        // a different kind or payload. The same check is repeated inside the transaction, because
        // another writer can insert between this read and the transaction start.
        val existingDedupe = database.stateSnapshotDao().get(request.inboundDedupeHash)
        if (existingDedupe != null && !existingDedupe.matchesDedupe(dedupe)) {
            return DirectInviteRecoveryV3LocalMaterializationResult.Conflict
        }
        val result =
            try {
                observer.observe(DirectInviteRecoveryV3LocalTransactionObserver.Point.BeforeTransaction)
                database.withTransaction {
                    val currentDedupe = database.stateSnapshotDao().get(request.inboundDedupeHash)
                    // A dedupe record already present means this invite was materialized before.
                    if (currentDedupe != null) {
                        if (!currentDedupe.matchesDedupe(dedupe)) throw LocalTransactionConflict()
                        // requireBlocked is true here, so a repeat of the same invite is accepted
                        // only while its barrier is still Blocked. A Released barrier makes the
                        // repeat a conflict.
                        val confirmed = request.confirmInsideTransaction(dedupe, blockedBarrier, requireBlocked = true)
                        return@withTransaction when (confirmed) {
                            is DirectInviteRecoveryV3LocalConfirmation.Exact ->
                                DirectInviteRecoveryV3LocalMaterializationResult.AlreadyExists(confirmed.conversationId)
                            DirectInviteRecoveryV3LocalConfirmation.Conflict -> throw LocalTransactionConflict()
                        }
                    }
                    // A contact or conversation tombstone from deletion blocks recreation, and
                    // nothing has been written yet at this point.
                    if (request.hasDeletionTombstone()) throw LocalTransactionConflict()
                    val conversationId = request.canonicalPeerAddress.conversationId()
                    // Unchanged still counts as success and still fires the observer point, so
                    // observers see the same sequence whether or not the row changed.
                    when (request.writeContact(nowMillis)) {
                        WriteResult.Conflict -> throw LocalTransactionConflict()
                        WriteResult.Written, WriteResult.Unchanged ->
                            observer.observe(DirectInviteRecoveryV3LocalTransactionObserver.Point.AfterContact)
                    }
                    when (request.writeConversation(conversationId, nowMillis)) {
                        WriteResult.Conflict -> throw LocalTransactionConflict()
                        WriteResult.Written, WriteResult.Unchanged ->
                            observer.observe(DirectInviteRecoveryV3LocalTransactionObserver.Point.AfterConversation)
                    }
                    val dedupeDao = database.stateSnapshotDao()
                    // The dedupe key was read as absent earlier in this transaction, so a -1 from
                    // insertIgnore is treated as a conflict rather than a duplicate to skip.
                    val dedupeInserted = dedupeDao.insertIgnore(
                        StateSnapshotEntity(
                            request.inboundDedupeHash,
                            "contact_growth_direct_invite_inbound_dedupe_v1",
                            DirectInviteRecoveryV3LocalSnapshotContract.encodeDedupe(dedupe),
                            nowMillis,
                        ),
                    )
                    if (dedupeInserted == -1L) throw LocalTransactionConflict()
                    observer.observe(DirectInviteRecoveryV3LocalTransactionObserver.Point.AfterDedupe)
                    // The barrier is keyed by the local contact hash, so each peer holds at most
                    // one barrier. An existing barrier left by a different invite makes this
                    // insert fail and rolls back the contact, conversation and dedupe writes made
                    // above.
                    val barrierInserted = dedupeDao.insertIgnore(
                        StateSnapshotEntity(
                            request.localContactIdHash,
                            "contact_growth_direct_invite_peer_barrier_v1",
                            DirectInviteRecoveryV3LocalSnapshotContract.encodeBarrier(blockedBarrier),
                            nowMillis,
                        ),
                    )
                    if (barrierInserted == -1L) throw LocalTransactionConflict()
                    observer.observe(DirectInviteRecoveryV3LocalTransactionObserver.Point.AfterBlockedBarrier)
                    observer.observe(DirectInviteRecoveryV3LocalTransactionObserver.Point.BeforeCommit)
                    // This value is the transaction's result and is returned only after
                    // withTransaction commits.
                    DirectInviteRecoveryV3LocalMaterializationResult.Materialized(conversationId)
                }
            } catch (_: LocalTransactionConflict) {
                return DirectInviteRecoveryV3LocalMaterializationResult.Conflict
            } catch (_: Exception) {
                return DirectInviteRecoveryV3LocalMaterializationResult.Failed
            }
        // Reached only when the transaction returned normally, which covers both AlreadyExists and
        // Materialized.
        observer.observe(DirectInviteRecoveryV3LocalTransactionObserver.Point.AfterCommit)
        return result
    }

    // Rejects badly formed hashes before touching the database. It then reads everything inside
    // one transaction so the snapshots, contact and conversation are checked as a consistent set.
    // Any exception here maps to Conflict, not to a separate failure result.
    override suspend fun confirmHashes(
        localContactIdHash: String,
        inboundDedupeHash: String,
    ): DirectInviteRecoveryV3LocalConfirmation {
        if (
            !DirectInviteRecoveryV3CompletionHashes.isPermittedLocalContactHash(localContactIdHash) ||
            !DirectInviteRecoveryV3CompletionHashes.isSha256(inboundDedupeHash)
        ) {
            return DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
        return try {
            database.withTransaction {
                confirmHashPairInsideTransaction(localContactIdHash, inboundDedupeHash)
            }
        } catch (_: Exception) {
            DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
    }

    // Works from the two hashes alone, without the peer address, so it has to find the contact by
    // hashing every stored contact address.
    private suspend fun confirmHashPairInsideTransaction(
        localContactIdHash: String,
        inboundDedupeHash: String,
    ): DirectInviteRecoveryV3LocalConfirmation {
        val dao = database.stateSnapshotDao()
        val barrierSnapshot = dao.get(localContactIdHash)
            ?: return DirectInviteRecoveryV3LocalConfirmation.Conflict
        val dedupeSnapshot = dao.get(inboundDedupeHash)
            ?: return DirectInviteRecoveryV3LocalConfirmation.Conflict
        // Each key must hold the snapshot kind that materialize writes under it. For example, a
        // barrier stored under the dedupe hash fails here.
        if (barrierSnapshot.kind != "contact_growth_direct_invite_peer_barrier_v1" ||
            dedupeSnapshot.kind != "contact_growth_direct_invite_inbound_dedupe_v1"
        ) {
            return DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
        val barrier = DirectInviteRecoveryV3LocalSnapshotContract.decodeBarrier(barrierSnapshot.json)
            ?: return DirectInviteRecoveryV3LocalConfirmation.Conflict
        val dedupe = DirectInviteRecoveryV3LocalSnapshotContract.decodeDedupe(dedupeSnapshot.json)
            ?: return DirectInviteRecoveryV3LocalConfirmation.Conflict
        // The two snapshots must point at each other and agree on record hash and revision. The
        // barrier state is not checked, so Blocked and Released both pass and the state is
        // returned to the caller.
        if (
            barrier.inboundDedupeHash != inboundDedupeHash ||
            dedupe.localContactIdHash != localContactIdHash ||
            barrier.canonicalRecordSha256 != dedupe.canonicalRecordSha256 ||
            barrier.recordRevision != dedupe.recordRevision
        ) {
            return DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
        // Only lower-case addresses whose hash matches the requested contact qualify.
        val contacts = database.contactDao().listContacts()
            .filter { contact ->
                contact.address == contact.address.lowercase(Locale.ROOT) &&
                    DirectInviteRecoveryV3CompletionHashes.localContactId(contact.address) == localContactIdHash
            }
        // Zero matches means the contact is gone or was stored with upper-case letters. Two or
        // more matches make the address ambiguous, and both cases are reported as Conflict.
        if (contacts.size != 1) return DirectInviteRecoveryV3LocalConfirmation.Conflict
        val contact = contacts.single()
        val conversationId = contact.address.conversationId()
        // Exactly one conversation may exist for the address, and it must use the derived id and
        // the same peer address that materialize writes.
        val conversations = database.conversationDao().listByCanonicalPeerAddress(contact.address)
        if (
            conversations.size != 1 ||
            conversations.single().id != conversationId ||
            conversations.single().peerAddress != contact.address
        ) {
            return DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
        // These are the same tombstone checks as hasDeletionTombstone, keyed from the contact
        // found here rather than from a request.
        if (database.stateSnapshotDao().get(AlneMexBackupManager.contactTombstoneKey(contact.address)) != null ||
            database.stateSnapshotDao().get(AlneMexBackupManager.conversationTombstoneKey(conversationId)) != null
        ) {
            return DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
        // The raw JSON of both snapshots is returned along with the decoded fields, so callers can
        // compare stored bytes directly.
        return DirectInviteRecoveryV3LocalConfirmation.Exact(
            conversationId,
            localContactIdHash,
            inboundDedupeHash,
            dedupe.canonicalRecordSha256,
            dedupe.recordRevision,
            barrier.state,
            barrierSnapshot.json,
            dedupeSnapshot.json,
        )
    }

    // Used by materialize to confirm a repeat write of the same invite. The stored dedupe must
    // equal the payload built from the request.
    private suspend fun DirectInviteRecoveryV3LocalWriteRequest.confirmInsideTransaction(
        expectedDedupe: DirectInviteRecoveryV3LocalSnapshotContract.DedupePayload,
        expectedBarrier: DirectInviteRecoveryV3LocalSnapshotContract.BarrierPayload,
        requireBlocked: Boolean,
    ): DirectInviteRecoveryV3LocalConfirmation {
        val dedupeSnapshot = database.stateSnapshotDao().get(inboundDedupeHash)
            ?: return DirectInviteRecoveryV3LocalConfirmation.Conflict
        if (dedupeSnapshot.kind != "contact_growth_direct_invite_inbound_dedupe_v1") {
            return DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
        val dedupe = DirectInviteRecoveryV3LocalSnapshotContract.decodeDedupe(dedupeSnapshot.json)
            ?: return DirectInviteRecoveryV3LocalConfirmation.Conflict
        if (dedupe != expectedDedupe) return DirectInviteRecoveryV3LocalConfirmation.Conflict

        val barrierSnapshot = database.stateSnapshotDao().get(localContactIdHash)
            ?: return DirectInviteRecoveryV3LocalConfirmation.Conflict
        if (barrierSnapshot.kind != "contact_growth_direct_invite_peer_barrier_v1") {
            return DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
        val barrier = DirectInviteRecoveryV3LocalSnapshotContract.decodeBarrier(barrierSnapshot.json)
            ?: return DirectInviteRecoveryV3LocalConfirmation.Conflict
        // The stored dedupe already equals the expected one, so this Blocked payload equals the
        // barrier that materialize would write for this request.
        val blocked = DirectInviteRecoveryV3LocalSnapshotContract.BarrierPayload(
            state = DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Blocked,
            inboundDedupeHash = inboundDedupeHash,
            canonicalRecordSha256 = dedupe.canonicalRecordSha256,
            recordRevision = dedupe.recordRevision,
        )
        val released = blocked.copy(state = DirectInviteRecoveryV3LocalSnapshotContract.BarrierState.Released)
        // A released barrier is accepted only when a blocked one is not required.
        val accepted = barrier == blocked ||
            (
                !requireBlocked &&
                    barrier == released
                )
        if (!accepted) return DirectInviteRecoveryV3LocalConfirmation.Conflict

        // The contact must exist exactly once, under the exact canonical address.
        val contacts = database.contactDao().listByCanonicalAddress(canonicalPeerAddress)
        if (contacts.size != 1 || contacts.single().address != canonicalPeerAddress) {
            return DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
        val conversationId = canonicalPeerAddress.conversationId()
        val conversations = database.conversationDao().listByCanonicalPeerAddress(canonicalPeerAddress)
        if (
            conversations.size != 1 ||
            conversations.single().id != conversationId ||
            conversations.single().peerAddress != canonicalPeerAddress
        ) {
            return DirectInviteRecoveryV3LocalConfirmation.Conflict
        }
        // A tombstone written after the first materialization also turns a repeat write into a
        // conflict.
        if (hasDeletionTombstone()) return DirectInviteRecoveryV3LocalConfirmation.Conflict
        return DirectInviteRecoveryV3LocalConfirmation.Exact(
            conversationId,
            localContactIdHash,
            inboundDedupeHash,
            dedupe.canonicalRecordSha256,
            dedupe.recordRevision,
            barrier.state,
            barrierSnapshot.json,
            dedupeSnapshot.json,
        )
    }

    // Updates an existing contact only when a name slot needs filling or the contact is not yet
    // Connected, and a manually set name is never replaced. Example: alias "Ann", blank display
    // name, null source and suggested "Bob" give alias "Ann", display name "Bob" and source
    // "direct_invite_v1".
    private suspend fun DirectInviteRecoveryV3LocalWriteRequest.writeContact(
        nowMillis: Long,
    ): WriteResult {
        val existing = database.contactDao().listByCanonicalAddress(canonicalPeerAddress)
        // More than one contact for the canonical address is ambiguous, so the write stops here
        // rather than picking one.
        if (existing.size > 1) return WriteResult.Conflict
        val current = existing.singleOrNull()
        if (current != null && current.address != canonicalPeerAddress) return WriteResult.Conflict
        if (current != null) {
            val manualName = current.displayNameSource.equals("manual", ignoreCase = true)
            val changeName = !manualName && suggestedDisplayName != null &&
                (current.alias.isNullOrBlank() || current.displayName.isNullOrBlank())
            val changeState = current.connectionKind != ContactConnectionKind.Connected
            if (!changeName && !changeState) return WriteResult.Unchanged
            val nextAlias = if (changeName) current.alias?.takeIf { it.isNotBlank() } ?: suggestedDisplayName else current.alias
            val nextDisplayName = if (changeName) current.displayName?.takeIf { it.isNotBlank() } ?: suggestedDisplayName else current.displayName
            val nextSource = if (changeName) {
                // An existing source is kept. Otherwise "direct_invite_v1" is used when the
                // display name was blank and gets filled, and "sync" is used when only the alias
                // was blank.
                current.displayNameSource ?: if (current.displayName.isNullOrBlank()) "direct_invite_v1" else "sync"
            } else {
                current.displayNameSource
            }
            val updated = current.copy(
                alias = nextAlias,
                displayName = nextDisplayName,
                displayNameSource = nextSource,
                connectionKind = ContactConnectionKind.Connected,
                updatedAtMillis = nowMillis,
            )
            // updateExact must report exactly one row changed, and any other count is treated as a
            // conflict.
            return if (database.contactDao().updateExact(updated) == 1) WriteResult.Written else WriteResult.Conflict
        }
        // A new contact gets the suggested name in both name fields and is marked Connected. A
        // source is set only when a suggested name exists.
        val inserted = database.contactDao().insertIgnore(
            ContactEntity(
                canonicalPeerAddress,
                suggestedDisplayName,
                suggestedDisplayName,
                suggestedDisplayName?.let { "direct_invite_v1" },
                null,
                ContactConnectionKind.Connected,
                nowMillis,
                nowMillis,
            ),
        )
        return if (inserted == -1L) WriteResult.Conflict else WriteResult.Written
    }

    // Ensures one conversation exists under the derived id for the peer. An existing conversation
    // only has a blank alias filled in and is otherwise left Unchanged.
    private suspend fun DirectInviteRecoveryV3LocalWriteRequest.writeConversation(
        pureConversationId: String,
        nowMillis: Long,
    ): WriteResult {
        val byPeer = database.conversationDao().listByCanonicalPeerAddress(canonicalPeerAddress)
        if (byPeer.size > 1) return WriteResult.Conflict
        // An existing conversation for this peer under a different id conflicts with the derived
        // id.
        if (byPeer.singleOrNull()?.id != null && byPeer.single().id != pureConversationId) return WriteResult.Conflict
        // A row under the derived id may belong to another peer, so it is looked up by id and its
        // peer address is checked.
        val byId = database.conversationDao().get(pureConversationId)
        if (byId != null) {
            if (byId.peerAddress != canonicalPeerAddress) return WriteResult.Conflict
            if (byId.alias.isNullOrBlank() && suggestedDisplayName != null) {
                val updated = byId.copy(alias = suggestedDisplayName)
                return if (database.conversationDao().updateExact(updated) == 1) WriteResult.Written else WriteResult.Conflict
            }
            return WriteResult.Unchanged
        }
        val inserted = database.conversationDao().insertIgnore(
            ConversationEntity(
                pureConversationId,
                canonicalPeerAddress,
                suggestedDisplayName,
                nowMillis,
                null,
            ),
        )
        return if (inserted == -1L) WriteResult.Conflict else WriteResult.Written
    }

    // True when either the contact or the derived conversation has a deletion tombstone in the
    // state snapshots.
    private suspend fun DirectInviteRecoveryV3LocalWriteRequest.hasDeletionTombstone(): Boolean {
        val conversationId = canonicalPeerAddress.conversationId()
        return database.stateSnapshotDao().get(AlneMexBackupManager.contactTombstoneKey(canonicalPeerAddress)) != null ||
            database.stateSnapshotDao().get(AlneMexBackupManager.conversationTombstoneKey(conversationId)) != null
    }

    // A payload that fails to decode gives null, which never equals the non-null expected payload,
    // so it counts as a mismatch.
    private fun StateSnapshotEntity.matchesDedupe(
        expected: DirectInviteRecoveryV3LocalSnapshotContract.DedupePayload,
    ): Boolean =
        kind == "contact_growth_direct_invite_inbound_dedupe_v1" &&
            DirectInviteRecoveryV3LocalSnapshotContract.decodeDedupe(json) == expected

    // Every derived hash must match the value recomputed from the request, the record revision
    // must be positive, and the record hash must be SHA-256 shaped.
    private fun DirectInviteRecoveryV3LocalWriteRequest.validRequest(): Boolean =
        isFactoryProduced &&
            sourceRecordRevision > 0L &&
            DirectInviteRecoveryV3CompletionHashes.isProductPublicKeyPeer(canonicalPeerAddress) &&
            DirectInviteRecoveryV3CompletionHashes.localContactId(canonicalPeerAddress) == localContactIdHash &&
            DirectInviteRecoveryV3CompletionHashes.inboundDedupe(transactionId, outerPayloadSha256) == inboundDedupeHash &&
            DirectInviteRecoveryV3CompletionHashes.isSha256(sourceCanonicalRecordSha256)

    // The dedupe payload links the invite to the peer contact hash and the source record's hash
    // and revision.
    private fun DirectInviteRecoveryV3LocalWriteRequest.dedupePayload():
        DirectInviteRecoveryV3LocalSnapshotContract.DedupePayload =
        DirectInviteRecoveryV3LocalSnapshotContract.DedupePayload(
            localContactIdHash = localContactIdHash,
            canonicalRecordSha256 = sourceCanonicalRecordSha256,
            recordRevision = sourceRecordRevision,
        )

    // The barrier payload points back to the dedupe hash and carries the same record hash and
    // revision, which confirmHashPairInsideTransaction cross-checks.
    private fun DirectInviteRecoveryV3LocalWriteRequest.barrierPayload(
        state: DirectInviteRecoveryV3LocalSnapshotContract.BarrierState,
    ): DirectInviteRecoveryV3LocalSnapshotContract.BarrierPayload =
        DirectInviteRecoveryV3LocalSnapshotContract.BarrierPayload(
            state = state,
            inboundDedupeHash = inboundDedupeHash,
            canonicalRecordSha256 = sourceCanonicalRecordSha256,
            recordRevision = sourceRecordRevision,
        )

    // Both the write path and the confirm path derive the conversation id from the address through
    // this one function, so their ids match.
    private fun String.conversationId(): String =
        DirectInviteRecoveryV3LocalConversationIdentity.id(this)

    // The class is private, so only this class throws it. That lets materialize tell conflicts
    // apart from other exceptions while still rolling the transaction back.
    private class LocalTransactionConflict : RuntimeException()

    // Conflict aborts the transaction, and Written and Unchanged both let it continue.
    private enum class WriteResult {
        Written,
        Unchanged,
        Conflict,
    }
}
