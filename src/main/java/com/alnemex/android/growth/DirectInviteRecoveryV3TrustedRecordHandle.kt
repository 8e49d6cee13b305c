/*
 * Pairs a record id with a revision. Data-class equality compares both fields.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3TrustedRecordHandle(
    val recordId: String,
    val recordRevision: Long,
)
