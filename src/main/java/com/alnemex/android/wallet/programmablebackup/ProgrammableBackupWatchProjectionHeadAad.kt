/*
 * Holds the schema version, queue tag and update time of one head row.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchProjectionHeadAad(
    val storageSchemaVersion: Int,
    val queueTag: ByteArray,
    val updatedAtMillis: Long,
)
