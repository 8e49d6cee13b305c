/*
 * Finds a queue row by its tag and decrypts it, returning null for an unknown tag. The entry is
 * returned only if its identity matches all four plan fields given by the caller.
 */
package com.alnemex.android.wallet.programmablebackup

internal suspend fun RoomProgrammableBackupWatchQueueStore.entryTransactionBody(
    crypto: ProgrammableBackupWatchQueueCrypto,
    queueTag: ByteArray,
    serviceId: String,
    planId: String,
    planSequence: Long,
    planSha256: String,
): ProgrammableBackupWatchQueueEntry? {
    validateMetadataAndCapacity(crypto)
    val entity = dao.byQueueTag(queueTag) ?: return null
    val entry = decode(entity, crypto)
    // A mismatch means the tag resolved to another plan's row, so it is treated as an integrity
    // failure.
    if (
        entry.identity.serviceId != serviceId ||
        entry.identity.planId != planId ||
        entry.identity.planSequence != planSequence ||
        entry.identity.planSha256 != planSha256
    ) {
        watchQueueFailure(ProgrammableBackupWatchQueueFailure.INTEGRITY_FAILURE)
    }
    return entry
}
