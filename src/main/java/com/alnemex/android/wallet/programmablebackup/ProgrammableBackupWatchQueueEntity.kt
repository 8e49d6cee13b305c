/*
 * Maps one row of a Room table that queues programmable backup watch work, keyed by a binary
 * queue_tag, with plain routing and scheduling columns stored beside an encrypted payload. The aad
 * method builds a ProgrammableBackupWatchQueueAad from every column except encrypted_payload, so
 * code that handles the payload gets the row's other values as a separate object.
 */
package com.alnemex.android.wallet.programmablebackup

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The first two indices lead with state and then a time column, so lookups that filter by state
 * and range over next attempt or claim expiry can use them. The last index is unique, so at most
 * one row may hold a given contract, service, plan head and plan sequence.
 */
@Entity(
    tableName = PROGRAMMABLE_BACKUP_WATCH_QUEUE_TABLE,
    primaryKeys = [
        "queue_tag",
    ],
    indices = [
        Index(value = ["state", "next_attempt_at_epoch_millis", "queue_tag"]),
        Index(value = ["state", "claim_expires_at_epoch_millis", "queue_tag"]),
        Index(value = ["wallet_root_tag", "state", "queue_tag"]),
        Index(value = ["service_tag", "state", "queue_tag"]),
        Index(value = ["contract_tag", "service_tag", "plan_head_tag", "plan_sequence"], unique = true),
    ],
)
/**
 * A data class's generated equals and hashCode compare ByteArray properties by reference, not by
 * content, so two rows with identical bytes are not equal; compare the tag arrays with
 * contentEquals.
 */
@Suppress("ArrayInDataClass")
data class ProgrammableBackupWatchQueueEntity(
    @androidx.room.ColumnInfo(name = "storage_schema_version")
    val storageSchemaVersion: Int,
    @androidx.room.ColumnInfo(name = "queue_tag", typeAffinity = ColumnInfo.BLOB)
    val queueTag: ByteArray,
    @androidx.room.ColumnInfo(name = "wallet_root_tag", typeAffinity = ColumnInfo.BLOB)
    val walletRootTag: ByteArray,
    @androidx.room.ColumnInfo(name = "contract_tag", typeAffinity = ColumnInfo.BLOB)
    val contractTag: ByteArray,
    @androidx.room.ColumnInfo(name = "service_tag", typeAffinity = ColumnInfo.BLOB)
    val serviceTag: ByteArray,
    @androidx.room.ColumnInfo(name = "plan_head_tag", typeAffinity = ColumnInfo.BLOB)
    val planHeadTag: ByteArray,
    @androidx.room.ColumnInfo(name = "plan_sequence")
    val planSequence: Long,
    val state: Int,
    @androidx.room.ColumnInfo(name = "attempt_count")
    val attemptCount: Long,
    @androidx.room.ColumnInfo(name = "next_attempt_at_epoch_millis")
    val nextAttemptAtMillis: Long,
    @androidx.room.ColumnInfo(name = "claim_expires_at_epoch_millis")
    val claimExpiresAtMillis: Long?,
    @androidx.room.ColumnInfo(name = "claim_token_tag", typeAffinity = ColumnInfo.BLOB)
    val claimTokenTag: ByteArray?,
    @androidx.room.ColumnInfo(name = "created_at_epoch_millis")
    val createdAtMillis: Long,
    @androidx.room.ColumnInfo(name = "updated_at_epoch_millis")
    val updatedAtMillis: Long,
    @androidx.room.ColumnInfo(name = "encrypted_payload", typeAffinity = ColumnInfo.BLOB)
    val encryptedPayload: ByteArray,
) {
    // Each tag array is copied, and a null claimTokenTag stays null, so later writes to this row's
    // arrays never reach the returned object.
    fun aad(): ProgrammableBackupWatchQueueAad =
        ProgrammableBackupWatchQueueAad(
            storageSchemaVersion = storageSchemaVersion,
            queueTag = queueTag.copyOf(),
            walletRootTag = walletRootTag.copyOf(),
            contractTag = contractTag.copyOf(),
            serviceTag = serviceTag.copyOf(),
            planHeadTag = planHeadTag.copyOf(),
            planSequence = planSequence,
            state = state,
            attemptCount = attemptCount,
            nextAttemptAtMillis = nextAttemptAtMillis,
            claimExpiresAtMillis = claimExpiresAtMillis,
            claimTokenTag = claimTokenTag?.copyOf(),
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
        )
}
