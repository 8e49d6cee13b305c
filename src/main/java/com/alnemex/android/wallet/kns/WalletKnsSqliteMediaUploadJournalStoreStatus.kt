/*
 * Prunes expired rows, then loads the handle's record, decodes and validates it, and returns its
 * clear-metadata status.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.status(
    now: Long,
    handle: String,
): WalletKnsMediaUploadJournalStatus {
    pruneSafeExpired(now)
    val entity = requiredRecord(handle)
    decodeAndValidate(entity)
    return entity.clearMetadata().toStatus()
}
