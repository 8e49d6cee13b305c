/*
 * Records a completed backup operation that is bound to one owner binding and revision.
 */
package com.alnemex.android.growth

data class GrowthIdentityBackupCompletionMarker(
    val operationId: String,
    val ownerBindingHash: String,
    val ownerRevision: Long,
    val backupReceiptHash: String,
    val completedAtMillis: Long,
    val acknowledgedAtMillis: Long?,
) {
    /**
     * Non-canonical hashes and non-positive revisions throw IllegalArgumentException during
     * construction.
     */
    init {
        require(ownerBindingHash.isCanonicalGrowthBindingHash())
        require(ownerRevision > 0L)
    }
}
