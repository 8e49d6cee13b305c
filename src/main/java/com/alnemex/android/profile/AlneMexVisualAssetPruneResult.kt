/*
 * Carries the counts and byte totals reported by one pruning pass.
 */
package com.alnemex.android.profile

data class AlneMexVisualAssetPruneResult(
    val scannedAssetCount: Int,
    val referencedAssetCount: Int,
    val unreferencedBytesBefore: Long,
    val removedAssetCount: Int,
    val removedBytes: Long
)
