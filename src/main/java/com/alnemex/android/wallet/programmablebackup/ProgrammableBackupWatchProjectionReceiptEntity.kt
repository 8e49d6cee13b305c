/*
 * A Room entity holding one encrypted projection receipt per pair of queue tag and receipt tag,
 * together with the value that gathers its clear columns. aad() builds that value from the entity,
 * copying both tag arrays, so the five clear columns travel apart from encryptedPayload.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.Entity

/**
 * The composite key makes a queue tag and receipt tag pair name one row, so the same receipt tag
 * may appear under different queue tags.
 */
@Entity(
    tableName = ProgrammableBackupWatchQueueDatabaseContract.ProjectionReceiptTable,
    primaryKeys = ["queueTag", "receiptTag"],
)
/**
 * Every column except encryptedPayload is stored in the clear and is repeated in aad().
 */
data class ProgrammableBackupWatchProjectionReceiptEntity(
    val storageSchemaVersion: Int,
    val queueTag: ByteArray,
    val receiptTag: ByteArray,
    val observedAtMillis: Long,
    val storedAtMillis: Long,
    val encryptedPayload: ByteArray,
) {
    /** Copies the tags so changes to the returned AAD's arrays cannot alter this entity's key. */
    fun aad(): ProgrammableBackupWatchProjectionReceiptAad =
        ProgrammableBackupWatchProjectionReceiptAad(
            storageSchemaVersion = storageSchemaVersion,
            queueTag = queueTag.copyOf(),
            receiptTag = receiptTag.copyOf(),
            observedAtMillis = observedAtMillis,
            storedAtMillis = storedAtMillis,
        )
}

/**
 * The entity's clear columns, everything except encryptedPayload.
 */
data class ProgrammableBackupWatchProjectionReceiptAad(
    val storageSchemaVersion: Int,
    val queueTag: ByteArray,
    val receiptTag: ByteArray,
    val observedAtMillis: Long,
    val storedAtMillis: Long,
)
