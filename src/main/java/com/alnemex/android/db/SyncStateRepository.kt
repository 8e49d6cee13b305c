/*
 * Thin suspend wrapper over two DAOs taken from the database. Sync markers are keyed by source.
 * JSON state snapshots are keyed by key and can be listed by kind. Each upsert method builds a
 * complete entity from its arguments before handing it to the DAO, and stamps the current
 * wall-clock time when the caller passes none.
 */
package com.alnemex.android.db

class SyncStateRepository(
    private val database: AlneMexDatabase
) {
    suspend fun getSyncMarker(source: String): SyncMarkerEntity? =
        database.syncMarkerDao().get(source)

    /**
     * A null cursor is still written, so the source is kept with no position to resume from.
     */
    suspend fun upsertSyncMarker(
        source: String,
        cursor: String?,
        updatedAtMillis: Long = System.currentTimeMillis()
    ) {
        database.syncMarkerDao().upsert(
            SyncMarkerEntity(
                source = source,
                cursor = cursor,
                updatedAtMillis = updatedAtMillis
            )
        )
    }

    suspend fun getStateSnapshot(key: String): StateSnapshotEntity? =
        database.stateSnapshotDao().get(key)

    suspend fun stateSnapshots(kind: String): List<StateSnapshotEntity> =
        database.stateSnapshotDao().listByKind(kind)

    suspend fun upsertStateSnapshot(
        key: String,
        kind: String,
        json: String,
        updatedAtMillis: Long = System.currentTimeMillis()
    ) {
        database.stateSnapshotDao().upsert(
            StateSnapshotEntity(
                key = key,
                kind = kind,
                json = json,
                updatedAtMillis = updatedAtMillis
            )
        )
    }

    /**
     * Returns the DAO's Int result unchanged.
     */
    suspend fun deleteStateSnapshot(key: String): Int =
        database.stateSnapshotDao().delete(key)
}
