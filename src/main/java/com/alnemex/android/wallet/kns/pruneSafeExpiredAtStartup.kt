package com.alnemex.android.wallet.kns

/**
 * Startup maintenance pass that prunes safe, expired journal entries.
 */
internal suspend fun WalletKnsSqliteMediaUploadJournalStore.pruneSafeExpiredAtStartup(now: Long) {
    // Expiry is judged against the caller's clock value.
    pruneSafeExpired(now)
}
