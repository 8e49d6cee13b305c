package com.alnemex.android.profile

/** One draft's hold on a visual asset file until expiresAtMillis. */
internal data class DraftLeaseRecord(
    val walletScope: String,
    val presentedOwner: String,
    val assetId: String,
    val path: String,
    val expiresAtMillis: Long,
)
