/*
 * Fixed journal limits: plaintext size, row count and retention window.
 */
package com.alnemex.android.wallet.kns

internal object WalletKnsMediaUploadJournalContract {
    const val MaximumPlaintextBytes: Int = 32_768
    const val MaximumRows: Int = 32
    /**
     * 7 × 24 × 60 × 60 × 1,000 = 604,800,000 ms, which is seven days.
     */
    const val RetentionMillis: Long = 7L * 24L * 60L * 60L * 1_000L
}
