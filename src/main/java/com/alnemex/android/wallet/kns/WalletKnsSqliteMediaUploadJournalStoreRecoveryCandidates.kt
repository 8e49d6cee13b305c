/*
 * Prunes expired entries, then returns up to limit recovery candidates, each decoded and validated
 * before being returned as a status with its metadata cleared.
 */
package com.alnemex.android.wallet.kns

internal suspend fun WalletKnsSqliteMediaUploadJournalStore.recoveryCandidates(
    now: Long,
    limit: Int,
): List<WalletKnsMediaUploadJournalStatus> {
    pruneSafeExpired(now)
    return dao.recoveryCandidates(limit).map { entity ->
        decodeAndValidate(entity)
        entity.clearMetadata().toStatus()
    }
}
