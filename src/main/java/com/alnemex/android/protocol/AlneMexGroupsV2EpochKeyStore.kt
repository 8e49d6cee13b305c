/*
 * Stores group epoch keys in the epoch-key DAO when one is given and both ids are non-blank,
 * otherwise as JSON state snapshots in the sync-state repository, and reads them back in the same
 * order. Writes are skipped when the stored record already matches. currentKey prefers the DAO's
 * latest key, then the best matching snapshot, then epoch_1.
 */
package com.alnemex.android.protocol

import com.alnemex.android.db.GroupV2EpochKeyDao
import com.alnemex.android.db.StateSnapshotEntity
import com.alnemex.android.db.SyncStateRepository

import org.json.JSONObject

class AlneMexGroupsV2EpochKeyStore(
    private val syncStateRepository: SyncStateRepository,
    private val epochKeyDao: GroupV2EpochKeyDao? = null
) {
    suspend fun upsert(key: AlneMexGroupsV2EpochKey) {
        val groupId = key.groupId.trim()
        val epochId = key.epochId.trim()
        epochKeyDao?.let { dao ->
            if (groupId.isNotEmpty() && epochId.isNotEmpty()) {
                val entity = key.toEntity()
                // An equal stored row means no write, so repeated upserts of one key leave the row
                // untouched.
                if (dao.get(groupId, epochId)?.samePersistedEpochKeyAs(entity) == true) return
                dao.upsert(entity)
                return
            }
        }
        // Without a DAO or with blank ids the key is kept as a state snapshot.
        val snapshotKey = snapshotKey(groupId, epochId)
        // A snapshot of another kind or with unparseable JSON counts as absent and gets
        // overwritten.
        val current = syncStateRepository.getStateSnapshot(snapshotKey)
            ?.takeIf { it.kind == snapshotKind }
            ?.let { snapshot ->
                runCatching { AlneMexGroupsV2EpochKey.fromJson(JSONObject(snapshot.json)) }.getOrNull()
            }
        if (current?.samePersistedEpochKeyAs(key) == true) return
        // The snapshot timestamp is the key's creation time, not the time of writing.
        syncStateRepository.upsertStateSnapshot(
            key = snapshotKey,
            kind = snapshotKind,
            json = key.toJson().toString(),
            updatedAtMillis = key.createdAtMillis
        )
    }

    suspend fun key(groupId: String, epochId: String): AlneMexGroupsV2EpochKey? {
        val trimmedGroupId = groupId.trim()
        val trimmedEpochId = epochId.trim()
        epochKeyDao?.let { dao ->
            dao.get(trimmedGroupId, trimmedEpochId)?.let { return it.toEpochKey() }
        }
        val snapshot = syncStateRepository.getStateSnapshot(snapshotKey(trimmedGroupId, trimmedEpochId))
            ?: return null
        // Unlike upsert, this read checks no snapshot kind and lets a JSON parse failure reach the
        // caller.
        return AlneMexGroupsV2EpochKey.fromJson(JSONObject(snapshot.json))
    }

    suspend fun currentKey(groupId: String): AlneMexGroupsV2EpochKey? {
        val trimmedGroupId = groupId.trim()
        epochKeyDao?.latest(trimmedGroupId)?.let { return it.toEpochKey() }
        // If neither the DAO nor any snapshot yields a key for this group, the fixed id epoch_1 is
        // looked up last.
        return currentSnapshotKey(
            groupId = trimmedGroupId,
            snapshots = syncStateRepository.stateSnapshots(snapshotKind)
        ) ?: key(trimmedGroupId, "epoch_1")
    }

    companion object {
        const val snapshotKind = "groups_v2_epoch_key_v1"

        /**
         * Ids are trimmed again, so " g1 " and "epoch_2" give groups_v2:epoch_key:v1:g1:epoch_2.
         */
        fun snapshotKey(groupId: String, epochId: String): String =
            "groups_v2:epoch_key:v1:${groupId.trim()}:${epochId.trim()}"

        fun currentSnapshotKey(
            groupId: String,
            snapshots: List<StateSnapshotEntity>
        ): AlneMexGroupsV2EpochKey? {
            val trimmedGroupId = groupId.trim()
            // Unparseable snapshots are dropped. The highest membershipVersion wins, so version 3
            // beats an older version 2. Ties go to the later createdAtMillis, then to the
            // lexically greater epochId.
            return snapshots
                .mapNotNull { snapshot ->
                    runCatching { AlneMexGroupsV2EpochKey.fromJson(JSONObject(snapshot.json)) }.getOrNull()
                }
                .filter { it.groupId.trim() == trimmedGroupId }
                .maxWithOrNull(
                    compareBy<AlneMexGroupsV2EpochKey> { it.membershipVersion }
                        .thenBy { it.createdAtMillis }
                        .thenBy { it.epochId }
                )
        }
    }
}
