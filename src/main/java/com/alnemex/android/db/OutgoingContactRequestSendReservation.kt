/*
 * Immutable value pairing a request key and a recovery snapshot key with a block time and an
 * optional source event id.
 */
package com.alnemex.android.db

data class OutgoingContactRequestSendReservation(
    val requestKey: String,
    val requestBlockTimeMillis: Long,
    val sourceEventId: String?,
    val recoverySnapshotKey: String,
)
