/*
 * Room row for one restore journal record, holding plaintext stage, generation, revision and time
 * columns beside an encrypted payload. The wallet root tag and bundle tag together form the key.
 * The plaintext columns can be rebuilt into a ProgrammableBackupRestoreJournalAad. Equality and
 * hashing compare arrays by content, so two rows read separately still match.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * A second row for the same wallet root tag and bundle tag collides on the composite primary key.
 * The foreign key makes storageSchemaVersion match the metadata row's singletonId, and deleting or
 * renumbering that row cascades to each record.
 */
@Entity(
    tableName = "programmable_backup_restore_journal_records",
    primaryKeys = ["walletRootTag", "bundleTag"],
    indices = [Index("generation", "updatedAtMillis"), Index("stage", "updatedAtMillis")],
    foreignKeys = [
        ForeignKey(
            entity = ProgrammableBackupRestoreJournalMetadataEntity::class,
            parentColumns = ["singletonId"],
            childColumns = ["storageSchemaVersion"],
            onDelete = ForeignKey.CASCADE,
            onUpdate = ForeignKey.CASCADE,
        ),
    ],
)
data class ProgrammableBackupRestoreJournalEntity(
    val storageSchemaVersion: Int,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    val walletRootTag: ByteArray,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    val bundleTag: ByteArray,
    val stage: Int,
    val generation: Long,
    val revision: Long,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB)
    val encryptedPayload: ByteArray,
) {
    /**
     * Copies both tags so the returned object shares no arrays with this row; encryptedPayload is
     * the only column left out.
     */
    fun aad(): ProgrammableBackupRestoreJournalAad = ProgrammableBackupRestoreJournalAad(
        storageSchemaVersion = storageSchemaVersion,
        walletRootTag = walletRootTag.copyOf(),
        bundleTag = bundleTag.copyOf(),
        stage = stage,
        generation = generation,
        revision = revision,
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis,
    )

    // Byte arrays are compared by content.
    override fun equals(other: Any?): Boolean =
        other is ProgrammableBackupRestoreJournalEntity &&
            storageSchemaVersion == other.storageSchemaVersion &&
            walletRootTag.contentEquals(other.walletRootTag) &&
            bundleTag.contentEquals(other.bundleTag) &&
            stage == other.stage &&
            generation == other.generation &&
            revision == other.revision &&
            createdAtMillis == other.createdAtMillis &&
            updatedAtMillis == other.updatedAtMillis &&
            encryptedPayload.contentEquals(other.encryptedPayload)

    /**
     * Standard 31-multiplier hash over the same fields as equals, using content hashes for the
     * arrays so rows with equal content hash alike.
     */
    override fun hashCode(): Int {
        var result = storageSchemaVersion
        result = 31 * result + walletRootTag.contentHashCode()
        result = 31 * result + bundleTag.contentHashCode()
        result = 31 * result + stage
        result = 31 * result + generation.hashCode()
        result = 31 * result + revision.hashCode()
        result = 31 * result + createdAtMillis.hashCode()
        result = 31 * result + updatedAtMillis.hashCode()
        result = 31 * result + encryptedPayload.contentHashCode()
        return result
    }
}
