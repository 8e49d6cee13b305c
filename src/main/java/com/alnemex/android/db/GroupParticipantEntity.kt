package com.alnemex.android.db

/**
 * Equality compares every field, updatedAtMillis included; only role and aliasHint may be null.
 */
data class GroupParticipantEntity(
    val groupId: String,
    val address: String,
    val role: String?,
    val state: String,
    val aliasHint: String?,
    val updatedAtMillis: Long,
)
