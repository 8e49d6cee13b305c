/*
 * Groups a queue entry's schema version, byte tags, plan sequence, state, attempt count, claim
 * fields and timestamps into one value. Because this is a data class, its generated equals
 * compares the ByteArray fields by reference, not by content.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupWatchQueueAad(
    val storageSchemaVersion: Int,
    val queueTag: ByteArray,
    val walletRootTag: ByteArray,
    val contractTag: ByteArray,
    val serviceTag: ByteArray,
    val planHeadTag: ByteArray,
    val planSequence: Long,
    val state: Int,
    val attemptCount: Long,
    val nextAttemptAtMillis: Long,
    val claimExpiresAtMillis: Long?,
    val claimTokenTag: ByteArray?,
    val createdAtMillis: Long,
    val updatedAtMillis: Long
)
