/*
 * Moves one restore-journal row to a new stage, revision and timestamp using optimistic
 * concurrency. The caller's cursor must match the stored row. The bundle is then checked and
 * re-sealed for the new row. The database update applies only if every expected field is still
 * unchanged. A repeated call whose target is already stored returns that entry instead of failing.
 */
package com.alnemex.android.wallet.programmablebackup

internal suspend fun RoomProgrammableBackupRestoreJournalStore.advanceAttempt(
    crypto: ProgrammableBackupRestoreJournalCrypto,
    walletRootTag: ByteArray,
    expected: ProgrammableBackupRestoreJournalCursor,
    nextStage: ProgrammableBackupRestoreJournalStage,
    nextRevision: Long,
    updatedAtMillis: Long,
    walletBundleTag: ByteArray,
): ProgrammableBackupRestoreJournalEntry {
    validateMetadataAndCapacity(crypto)
    // A missing row means the cursor refers to nothing, so it is reported as stale.
    val current = dao.byWalletRootTag(walletRootTag)
        ?: restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.STALE_CURSOR)
    val currentEntry = decode(current, crypto)
    if (!matchesCursor(currentEntry, expected, crypto)) {
        // If the row already equals the requested target, a repeated call returns it unchanged.
        if (matchesAdvanceTarget(currentEntry, expected, nextStage, nextRevision, updatedAtMillis, crypto)) {
            return currentEntry
        }
        restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.STALE_CURSOR)
    }

    // Any mismatch between the bundle's identity fields and the row's marks the record corrupt.
    val bundle = validateStoredBundle(currentEntry.canonicalBundle())
    if (
        bundle.walletRootId != currentEntry.walletRootId ||
        bundle.backupId != currentEntry.backupId ||
        bundle.network != currentEntry.network ||
        bundle.exportedAtMillis != currentEntry.exportedAtMillis
    ) {
        restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
    }

    // Placeholder payload so the AAD of the advanced row can be computed before sealing.
    val advanced = current.copy(
        stage = nextStage.rawValue,
        revision = nextRevision,
        updatedAtMillis = updatedAtMillis,
        encryptedPayload = byteArrayOf(0),
    )
    // The bundle is sealed with the advanced row's AAD, not the current one's.
    val sealed = crypto.sealBundle(bundle.canonicalBundle(), advanced.aad())
    val replacement = advanced.copy(encryptedPayload = sealed)
    // The capacity check uses both payload sizes because the new payload replaces the old one.
    requireCapacityForReplacement(
        oldBytes = current.encryptedPayload.size.toLong(),
        newBytes = replacement.encryptedPayload.size.toLong(),
    )
    // The update matches every cursor field plus the bundle tag, so if another writer changed the
    // row, changed is not 1.
    val changed = dao.advanceExact(
        walletRootTag = walletRootTag,
        bundleTag = walletBundleTag,
        expectedGeneration = expected.generation,
        expectedStage = expected.stage.rawValue,
        expectedRevision = expected.revision,
        expectedUpdatedAtMillis = expected.updatedAtMillis,
        newStage = replacement.stage,
        newRevision = replacement.revision,
        newUpdatedAtMillis = replacement.updatedAtMillis,
        newEncryptedPayload = replacement.encryptedPayload,
    )
    if (changed == 1) return decode(replacement, crypto)

    // The exact update lost a race; accept it only if the stored row already is the requested target.
    val latest = dao.byWalletRootTag(walletRootTag)?.let { decode(it, crypto) }
    if (latest != null && matchesAdvanceTarget(latest, expected, nextStage, nextRevision, updatedAtMillis, crypto)) {
        return latest
    }
    restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CONCURRENT_CONFLICT)
}
