package com.alnemex.android.db

/**
 * Shares the address field with KnsProfileCacheEntity; position is a plain Int.
 */
data class KnsProfileDomainEntity(
    val address: String,
    val position: Int,
    val fullName: String,
    val inscriptionId: String,
    val status: String
)
