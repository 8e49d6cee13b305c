/*
 * Records and checks deletion markers for contacts, conversations, contact requests and messages,
 * stored as rows in the state-snapshot table under keys built by AlneMexBackupManager. Every
 * function trims its input, and all except the conversation-id paths also lowercase it with
 * Locale.US before building a key; blank input returns early. Mark functions upsert a row with a
 * small JSON body, clear functions delete it, and is-functions test whether the row exists. A
 * contact tombstone also counts as deleting conversations with that peer. Resetting a deleted
 * contact's request state removes decision and tombstone rows, records a reset time and deletes
 * the stored requests.
 */
package com.alnemex.android.db

import com.alnemex.android.backup.AlneMexBackupManager
import java.util.Locale
import org.json.JSONObject

object AlneMexLocalTruthPolicy {
    suspend fun isContactDeleted(database: AlneMexDatabase, address: String): Boolean {
        val normalized = address.trim().lowercase(Locale.US)
        // Returning false for blank input means an empty string never builds a lookup key, so it
        // can never match a tombstone.
        if (normalized.isEmpty()) return false
        return database.stateSnapshotDao()
            .get(AlneMexBackupManager.contactTombstoneKey(normalized)) != null
    }

    suspend fun isConversationDeleted(
        database: AlneMexDatabase,
        conversationId: String,
        peerAddress: String? = null
    ): Boolean {
        // The conversation id is trimmed but not lowercased, so unlike addresses it matches
        // case-sensitively.
        val id = conversationId.trim()
        // The conversation's own tombstone is checked first. If that is absent, the peer's contact
        // tombstone decides, so deleting a contact hides its conversations without a row per
        // conversation. Example: id "c1" has no row and peer " Bob@X " is given, so the contact
        // key for "bob@x" is looked up.
        if (id.isNotEmpty() &&
            database.stateSnapshotDao()
                .get(AlneMexBackupManager.conversationTombstoneKey(id)) != null
        ) {
            return true
        }
        val normalizedPeer = peerAddress?.trim()?.lowercase(Locale.US).orEmpty()
        return normalizedPeer.isNotEmpty() &&
            database.stateSnapshotDao()
                .get(AlneMexBackupManager.contactTombstoneKey(normalizedPeer)) != null
    }

    suspend fun markContactDeleted(
        database: AlneMexDatabase,
        address: String,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val normalized = address.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return
        // Upsert lets a repeated mark replace the row and refresh updatedAtMillis rather than fail
        // on a duplicate key.
        database.stateSnapshotDao().upsert(
            StateSnapshotEntity(
                key = AlneMexBackupManager.contactTombstoneKey(normalized),
                kind = "alnemex/backup-tombstone",
                json = JSONObject()
                    .put("type", "contact")
                    .put("address", normalized)
                    .toString(),
                updatedAtMillis = nowMillis
            )
        )
    }

    suspend fun markConversationDeleted(
        database: AlneMexDatabase,
        conversationId: String,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val id = conversationId.trim()
        if (id.isEmpty()) return
        // Uses the same kind string as contact tombstones, and the JSON keeps the trimmed id so
        // the row describes what it deletes.
        database.stateSnapshotDao().upsert(
            StateSnapshotEntity(
                key = AlneMexBackupManager.conversationTombstoneKey(id),
                kind = "alnemex/backup-tombstone",
                json = JSONObject()
                    .put("type", "conversation")
                    .put("conversationId", id)
                    .toString(),
                updatedAtMillis = nowMillis
            )
        )
    }

    suspend fun clearContactDeleted(database: AlneMexDatabase, address: String) {
        val normalized = address.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return
        database.stateSnapshotDao().delete(AlneMexBackupManager.contactTombstoneKey(normalized))
    }

    suspend fun clearConversationDeleted(
        database: AlneMexDatabase,
        conversationId: String,
        peerAddress: String? = null
    ) {
        val id = conversationId.trim()
        // Both the conversation key and the peer's contact key are removed when given, so
        // isConversationDeleted with the same arguments then returns false. Clearing with a peer
        // also un-deletes that contact.
        if (id.isNotEmpty()) {
            database.stateSnapshotDao().delete(AlneMexBackupManager.conversationTombstoneKey(id))
        }
        val normalizedPeer = peerAddress?.trim()?.lowercase(Locale.US).orEmpty()
        if (normalizedPeer.isNotEmpty()) {
            database.stateSnapshotDao().delete(AlneMexBackupManager.contactTombstoneKey(normalizedPeer))
        }
    }

    suspend fun isContactRequestDeleted(database: AlneMexDatabase, requestKey: String): Boolean {
        val normalized = requestKey.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return false
        return database.stateSnapshotDao()
            .get(AlneMexBackupManager.contactRequestTombstoneKey(normalized)) != null
    }

    suspend fun markContactRequestDeleted(
        database: AlneMexDatabase,
        requestKey: String,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val normalized = requestKey.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return
        database.stateSnapshotDao().upsert(
            StateSnapshotEntity(
                key = AlneMexBackupManager.contactRequestTombstoneKey(normalized),
                kind = "alnemex/backup-tombstone",
                json = JSONObject()
                    .put("type", "contact_request")
                    .put("requestKey", normalized)
                    .toString(),
                updatedAtMillis = nowMillis
            )
        )
    }

    suspend fun clearContactRequestDeleted(database: AlneMexDatabase, requestKey: String) {
        val normalized = requestKey.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return
        database.stateSnapshotDao().delete(AlneMexBackupManager.contactRequestTombstoneKey(normalized))
    }

    suspend fun markContactRequestPeerReset(
        database: AlneMexDatabase,
        peerAddress: String,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val normalized = peerAddress.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return
        // The reset time is written both into the JSON and into updatedAtMillis, which
        // contactRequestPeerResetAt uses as its fallback.
        database.stateSnapshotDao().upsert(
            StateSnapshotEntity(
                key = AlneMexBackupManager.contactRequestPeerResetKey(normalized),
                kind = "alnemex/contact-request-peer-reset",
                json = JSONObject()
                    .put("type", "contact_request_peer_reset")
                    .put("peerAddress", normalized)
                    .put("resetAtMillis", nowMillis)
                    .toString(),
                updatedAtMillis = nowMillis
            )
        )
    }

    suspend fun resetContactRequestDecisionStateForDeletedContact(
        database: AlneMexDatabase,
        peerAddress: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Int {
        val normalized = peerAddress.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return 0
        // The list is read before any deletion, and each request's stored requestKey is used as
        // is, without re-normalizing.
        val requests = database.contactRequestDao().listForPeer(normalized)
        requests.forEach { request ->
            database.stateSnapshotDao().delete(AlneMexBackupManager.contactRequestDecisionKey(request.requestKey))
            database.stateSnapshotDao().delete(AlneMexBackupManager.contactRequestTombstoneKey(request.requestKey))
        }
        // The peer-level decision is dropped and a fresh reset marker is written, so later reads
        // see the reset time instead of an earlier decision.
        database.stateSnapshotDao().delete(AlneMexBackupManager.contactRequestPeerDecisionKey(normalized))
        markContactRequestPeerReset(database, normalized, nowMillis)
        ContactRequestQuarantineRepository(database).clearForPeer(normalized)
        // Returns the sum of the counts reported by delete. Example: two listed requests that are
        // each removed give 2, and a blank peer returns 0 without touching anything.
        return requests.sumOf { request ->
            database.contactRequestDao().delete(request.requestKey)
        }
    }

    /**
     * Returns null when the address is blank, when there is no marker, or when the resolved time
     * is not positive. Example: JSON without resetAtMillis and updatedAtMillis 0 gives null.
     */
    suspend fun contactRequestPeerResetAt(database: AlneMexDatabase, peerAddress: String): Long? {
        val normalized = peerAddress.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return null
        val snapshot = database.stateSnapshotDao().get(AlneMexBackupManager.contactRequestPeerResetKey(normalized)) ?: return null
        // Falls back to the snapshot's update time when the stored JSON can't be parsed
        return runCatching { JSONObject(snapshot.json).optLong("resetAtMillis", snapshot.updatedAtMillis) }
            .getOrDefault(snapshot.updatedAtMillis)
            .takeIf { it > 0L }
    }

    suspend fun isMessageDeleted(database: AlneMexDatabase, txId: String): Boolean {
        // Transaction ids are lowercased, so ids that differ only in letter case map to the same
        // tombstone key.
        val normalized = txId.trim().lowercase(Locale.US)
        if (normalized.isEmpty()) return false
        return database.stateSnapshotDao()
            .get(AlneMexBackupManager.messageTombstoneKey(normalized)) != null
    }
}
