/*
 * Pairs a mempool size with the millisecond time it was recorded.
 */
package com.alnemex.android.wallet

data class KaspaMempoolSizeHint(
    val mempoolSize: Long,
    val updatedAtMillis: Long,
)
