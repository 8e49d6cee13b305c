/*
 * Prunes expired entries via pruneSafeExpired, then returns one handle's validated payload
 * combined with its metadata.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.inspectRecord(
    handle: String,
    now: Long
): WalletKnsMediaUploadJournalRecord {
    pruneSafeExpired(now)
    val entity = requiredRecord(handle)
    return decodeAndValidate(entity).toRecord(entity.clearMetadata())
}
