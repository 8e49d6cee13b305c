/*
 * Single metadata row for the journal database, holding the storage schema version and two key
 * check blobs. Journal records point at its singletonId through their storageSchemaVersion column.
 * Removing this row or renumbering it therefore cascades to every record that points at it.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "programmable_backup_restore_journal_metadata")
data class ProgrammableBackupRestoreJournalMetadataEntity(
    @PrimaryKey val singletonId: Int,
    val storageSchemaVersion: Int,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    val hmacKeyCheck: ByteArray,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    val encryptedKeyCheck: ByteArray,
) {
    // Byte arrays are compared by content.
    override fun equals(other: Any?): Boolean =
        other is ProgrammableBackupRestoreJournalMetadataEntity &&
            singletonId == other.singletonId &&
            storageSchemaVersion == other.storageSchemaVersion &&
            hmacKeyCheck.contentEquals(other.hmacKeyCheck) &&
            encryptedKeyCheck.contentEquals(other.encryptedKeyCheck)

    /**
     * Mixes the same four fields as equals, arrays by content, so rows that are equal by content
     * also hash alike.
     */
    override fun hashCode(): Int {
        var result = singletonId
        result = 31 * result + storageSchemaVersion
        result = 31 * result + hmacKeyCheck.contentHashCode()
        result = 31 * result + encryptedKeyCheck.contentHashCode()
        return result
    }
}
