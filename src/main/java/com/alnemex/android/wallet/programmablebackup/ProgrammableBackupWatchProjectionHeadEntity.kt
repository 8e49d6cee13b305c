/*
 * Room row for one queue head, keyed by its queue tag, storing an encrypted payload with its
 * schema version and update time.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "programmable_backup_watch_projection_heads")
data class ProgrammableBackupWatchProjectionHeadEntity(
    val storageSchemaVersion: Int,
    @PrimaryKey
    val queueTag: ByteArray,
    val updatedAtMillis: Long,
    val encryptedPayload: ByteArray,
) {
    /**
     * Copies the queue tag so the returned value shares no mutable array with this entity.
     */
    fun aad(): ProgrammableBackupWatchProjectionHeadAad =
        ProgrammableBackupWatchProjectionHeadAad(
            storageSchemaVersion = storageSchemaVersion,
            queueTag = queueTag.copyOf(),
            updatedAtMillis = updatedAtMillis,
        )
}
