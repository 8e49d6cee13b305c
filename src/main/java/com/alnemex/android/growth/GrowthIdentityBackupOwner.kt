package com.alnemex.android.growth

/**
 * Wallet owner of a Growth identity backup.
 */
data class GrowthIdentityBackupOwner(
    val walletBindingHash: String,
    val walletRevision: Long,
    val createdAtMillis: Long,
) {
    init {
        // Construction throws IllegalArgumentException unless the hash is canonical and both
        // revision and timestamp are positive.
        require(walletBindingHash.isCanonicalGrowthBindingHash())
        require(walletRevision > 0)
        require(createdAtMillis > 0)
    }
}
