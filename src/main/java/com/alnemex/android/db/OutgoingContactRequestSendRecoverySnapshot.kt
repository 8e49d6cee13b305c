/*
 * One outgoing send recovery record: request identity, send phase, and optional prior request row
 * and tombstone, as encoded by the codec.
 */
package com.alnemex.android.db

data class OutgoingContactRequestSendRecoverySnapshot(
    val requestKey: String,
    val requestBlockTimeMillis: Long,
    val sourceEventId: String?,
    val phase: OutgoingContactRequestSendPhase,
    val previousRequest: ContactRequestEntity?,
    val previousTombstone: StateSnapshotEntity?
)
