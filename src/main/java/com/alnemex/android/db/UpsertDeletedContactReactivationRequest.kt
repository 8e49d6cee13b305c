/*
 * Stores an incoming pending contact request from a peer unless the repository's checks show that
 * newer state already exists. invoke builds the candidate row and runs three guards in order. Only
 * when all three pass does it clear the related decision snapshots and upsert; otherwise it
 * returns whatever row is already stored.
 */
package com.alnemex.android.db

import com.alnemex.android.backup.AlneMexBackupManager

import java.util.Locale

internal class UpsertDeletedContactReactivationRequest(
    private val requestKey: String,
    private val normalizedPeer: String,
    private val normalizedTarget: String,
    private val displayName: String?,
    private val repository: ContactRequestRepository,
    private val requestTxId: String?,
    private val requestBlockTimeMillis: Long,
    private val updatedAtMillis: Long,
) {
    suspend operator fun invoke(): ContactRequestEntity? {
        // The peer is both peer and requester because the request is incoming. A blank display
        // name falls back to the peer address, and the transaction id is lowercased.
        val entity =
            ContactRequestEntity(
                requestKey = requestKey,
                peerAddress = normalizedPeer,
                requesterAddress = normalizedPeer,
                targetAddress = normalizedTarget,
                knsDomain = null,
                displayName = displayName?.trim()?.ifEmpty { null } ?: normalizedPeer,
                bio = null,
                direction = ContactRequestDirection.Incoming.value,
                status = ContactRequestStatus.Pending.value,
                requestTxId = repository.normalizeNullable(requestTxId)?.lowercase(Locale.US),
                requestBlockTimeMillis = repository.normalizeEpochMillis(requestBlockTimeMillis),
                responseTxId = null,
                responseBlockTimeMillis = null,
                updatedAtMillis = repository.normalizeEpochMillis(updatedAtMillis),
                isProvisional = false,
                verificationDeadlineMillis = null,
            )
        if (repository.isStaleAgainstPeerReset(entity)) {
            return repository.database.contactRequestDao().get(requestKey)
        }
        val incomingEventMillis = repository.eventMillis(entity)
        // A local decision whose updatedAtMillis is equal to or later than the incoming event
        // wins; for example, 500 against 500 keeps the stored row.
        repository.localDecisionSnapshot(requestKey, normalizedPeer)
            ?.takeIf { it.updatedAtMillis >= incomingEventMillis }
            ?.let { return repository.database.contactRequestDao().get(requestKey) }

        val current = repository.database.contactRequestDao().get(requestKey)
        if (!repository.shouldApply(current = current, incoming = entity)) return current

        // This is only reached when the candidate is applied. The per-request decision and
        // tombstone snapshots and the per-peer decision snapshot are removed before the row is
        // written.
        repository.database.stateSnapshotDao().delete(AlneMexBackupManager.contactRequestDecisionKey(requestKey))
        repository.database.stateSnapshotDao().delete(AlneMexBackupManager.contactRequestPeerDecisionKey(normalizedPeer))
        repository.database.stateSnapshotDao().delete(AlneMexBackupManager.contactRequestTombstoneKey(requestKey))
        repository.database.contactRequestDao().upsert(entity)
        return entity
    }
}
