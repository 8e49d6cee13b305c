package com.alnemex.android.wallet.kns

private suspend fun WalletKnsSqliteMediaUploadJournalStore.recoveryCandidates(
    now: Long,
    limit: Int,
): List<WalletKnsMediaUploadJournalStatus> {
    pruneSafeExpired(now)
    // Each candidate is decoded and validated, then reported with its metadata cleared.
    return dao.recoveryCandidates(limit).map { entity ->
        entity.decodeAndValidate()
        entity.clearMetadata().toStatus()
    }
}
