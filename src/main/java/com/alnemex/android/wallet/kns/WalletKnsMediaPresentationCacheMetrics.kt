/*
 * Snapshot of the coordinator's cache entry count and retained bitmap bytes.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsMediaPresentationCacheMetrics(
    val entryCount: Int,
    val retainedBytes: Int
)
