/*
 * Prepares an encrypted restore journal entry for one wallet root and one backup bundle, and
 * reports whether it resumed an existing entry or inserted a new one. It checks metadata and
 * capacity first. It then looks up the journal by wallet root tag and by bundle tag, and
 * cross-checks the two lookups so the journal stays consistent. Mismatches fail as a corrupt
 * record. A different bundle already recorded for the wallet root goes to replaceTerminal.
 */
package com.alnemex.android.wallet.programmablebackup

internal suspend fun RoomProgrammableBackupRestoreJournalStore.prepareJournal(
    crypto: ProgrammableBackupRestoreJournalCrypto,
    walletRootTag: ByteArray,
    bundleTag: ByteArray,
    validated: ProgrammableBackupRestoreJournalValidatedBundle,
    preparedAtMillis: Long,
    bundleBytes: ByteArray,
): ProgrammableBackupRestoreJournalPrepareResult {
    validateMetadataAndCapacity(crypto)
    val current = dao.byWalletRootTag(walletRootTag)
    val flat = dao.byBundleTag(bundleTag)
    // A bundle tag recorded under a different wallet root means the journal is inconsistent.
    if (flat != null && !crypto.tagsEqual(flat.walletRootTag, walletRootTag)) {
        restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
    }
    if (current != null) {
        val entry = decode(current, crypto)
        if (crypto.tagsEqual(current.bundleTag, bundleTag)) {
            // Resuming requires the decoded entry's canonical bundle to match the incoming bytes
            // exactly; the same tag with different content is treated as corruption.
            if (!entry.canonicalBundle().contentEquals(bundleBytes)) {
                restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
            }
            return ProgrammableBackupRestoreJournalPrepareResult(ProgrammableBackupRestoreJournalPrepareAction.RESUMED, entry)
        }
        return replaceTerminal(current, entry, validated, walletRootTag, bundleTag, preparedAtMillis, crypto)
    }
    // Reaching this line means the bundle tag exists under this same wallet root, yet the lookup
    // by root found nothing, so the two indexes disagree.
    if (flat != null) restoreJournalFailure(ProgrammableBackupRestoreJournalFailure.CORRUPT_RECORD)
    val entity = preparedEntity(validated, walletRootTag, bundleTag, 1L, preparedAtMillis, crypto)
    // Capacity is checked against the encrypted payload size before the insert, so an over-limit
    // entry is rejected without writing.
    requireCapacityForInsert(entity.encryptedPayload.size.toLong())
    dao.insert(entity)
    return ProgrammableBackupRestoreJournalPrepareResult(ProgrammableBackupRestoreJournalPrepareAction.INSERTED, decode(entity, crypto))
}
