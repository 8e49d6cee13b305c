package com.alnemex.android.growth

data class GrowthIdentityBackupJournal(
    val operationId: String,
    val phase: GrowthIdentityBackupPhase,
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val ownerBindingHash: String?,
    val ownerRevision: Long?,
) {
    init {
        // Owner hash and revision are either both set or both absent.
        require((ownerBindingHash == null) == (ownerRevision == null))
        // The hash must be 64 lowercase hex characters, and revisions start at 1.
        ownerBindingHash?.let { require(it.isCanonicalGrowthBindingHash()) }
        ownerRevision?.let { require(it > 0L) }
    }
}
