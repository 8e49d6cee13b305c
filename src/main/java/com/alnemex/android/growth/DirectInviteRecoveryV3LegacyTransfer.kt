/*
 * Holds a legacy transfer's identifiers, source hash, epoch-millisecond timestamps and authority
 * generation.
 */
package com.alnemex.android.growth

data class DirectInviteRecoveryV3LegacyTransfer(
    val transferId: String,
    val sourceRecordHash: String,
    val importedAtEpochMs: Long,
    val preinspectExpiresAtEpochMs: Long,
    val authorityGeneration: Long,
)
