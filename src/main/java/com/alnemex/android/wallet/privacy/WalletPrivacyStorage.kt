package com.alnemex.android.wallet.privacy

interface WalletPrivacyStorage {
    suspend fun readRoot(walletRootId: String): WalletPrivacyRootRead
    /**
     * The expected observation and relation counts go with the snapshot that replaces this root.
     */
    suspend fun replaceRoot(
        snapshot: WalletPrivacySnapshot,
        expectedObservationCount: Long,
        expectedRelationCount: Long,
    )
    suspend fun clearRoot(walletRootId: String)
    suspend fun clearAll()
    suspend fun hasRootRows(walletRootId: String): Boolean
}
