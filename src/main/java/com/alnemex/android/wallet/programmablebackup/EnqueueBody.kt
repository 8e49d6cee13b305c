/*
 * Adds one encrypted entry to the watch queue, or, when a row already exists for the same service
 * tag, plan head tag and binding sequence, checks it with requireIdempotent and reports IDEMPOTENT
 * without inserting.
 */
package com.alnemex.android.wallet.programmablebackup

private suspend fun RoomProgrammableBackupWatchQueueStore.enqueueBody(
    crypto: ProgrammableBackupWatchQueueCrypto,
    tags: RoomProgrammableBackupWatchQueueStore.Tags,
    seedValue: ProgrammableBackupWatchtowerRegistrationSeed,
    payloadValue: ProgrammableBackupWatchQueuePayload,
    entity: ProgrammableBackupWatchQueueEntity,
): ProgrammableBackupWatchQueueEnqueueAction {
    validateMetadataAndCapacity(crypto)
    val existing = dao.byPlanIdentity(
        tags.serviceTag,
        tags.planHeadTag,
        seedValue.binding.sequence,
    )
    if (existing != null) return requireIdempotent(
        existing,
        payloadValue,
        seedValue,
        tags,
        crypto,
    ).let { ProgrammableBackupWatchQueueEnqueueAction.IDEMPOTENT }
    // Capacity is checked against the encrypted payload size only on the insert path, because a
    // duplicate adds no bytes.
    requireCapacityForInsert(entity.encryptedPayload.size.toLong())
    dao.insert(entity)
    return ProgrammableBackupWatchQueueEnqueueAction.INSERTED
}
