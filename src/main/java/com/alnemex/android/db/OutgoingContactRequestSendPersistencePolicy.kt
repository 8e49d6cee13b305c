/*
 * Pure checks and row rewrites that decide whether a send reservation still owns a stored contact
 * request row. ownsCurrentProvisional gates both finalized and retainedAfterUncertainDispatch,
 * which return a copy with isProvisional cleared, or null on mismatch.
 */
package com.alnemex.android.db

import java.util.Locale

object OutgoingContactRequestSendPersistencePolicy {
    fun ownsCurrentProvisional(
        reservation: OutgoingContactRequestSendReservation,
        current: ContactRequestEntity?,
    ): Boolean {
        // Transaction ids are compared trimmed and lowercased, so " ABC" matches "abc"; two null
        // ids also match.
        return current != null &&
            current.requestKey == reservation.requestKey &&
            current.direction == ContactRequestDirection.Outgoing.value &&
            current.status == ContactRequestStatus.Pending.value &&
            current.requestBlockTimeMillis == reservation.requestBlockTimeMillis &&
            current.requestTxId?.trim()?.lowercase(Locale.US) ==
                reservation.sourceEventId?.trim()?.lowercase(Locale.US) &&
            current.isProvisional
    }

    fun finalized(
        reservation: OutgoingContactRequestSendReservation,
        current: ContactRequestEntity?,
        sourceEventId: String,
        finalizedAtMillis: Long,
    ): ContactRequestEntity? {
        if (!ownsCurrentProvisional(reservation, current)) return null
        val canonicalSourceEventId = sourceEventId.trim().lowercase(Locale.US)
        if (canonicalSourceEventId.isEmpty()) return null
        // The finalizing id must equal the reservation's id after the same normalization; a blank
        // or different id returns null.
        if (canonicalSourceEventId != reservation.sourceEventId?.trim()?.lowercase(Locale.US)) {
            return null
        }
        // requireNotNull cannot throw because null was rejected above; updatedAtMillis never
        // decreases, so a stored 2000 with finalizedAtMillis 1500 keeps 2000.
        return requireNotNull(current).copy(
            requestTxId = canonicalSourceEventId,
            updatedAtMillis = maxOf(current.updatedAtMillis, finalizedAtMillis),
            isProvisional = false,
        )
    }

    /**
     * Looser than ownsCurrentProvisional, because direction, status, transaction id and the
     * provisional flag are ignored.
     */
    fun belongsToReservationGeneration(
        reservation: OutgoingContactRequestSendReservation,
        current: ContactRequestEntity?,
    ): Boolean {
        return current != null &&
            current.requestKey == reservation.requestKey &&
            current.requestBlockTimeMillis == reservation.requestBlockTimeMillis
    }

    fun matchesRecovery(
        reservation: OutgoingContactRequestSendReservation,
        recovery: OutgoingContactRequestSendRecoverySnapshot,
    ): Boolean {
        return recovery.requestKey == reservation.requestKey &&
            recovery.requestBlockTimeMillis == reservation.requestBlockTimeMillis &&
            recovery.sourceEventId?.trim()?.lowercase(Locale.US) ==
            reservation.sourceEventId?.trim()?.lowercase(Locale.US)
    }

    fun retainedAfterUncertainDispatch(
        reservation: OutgoingContactRequestSendReservation,
        current: ContactRequestEntity?,
        settledAtMillis: Long,
    ): ContactRequestEntity? {
        if (!ownsCurrentProvisional(reservation, current)) return null
        // Keeps the row and its requestTxId but drops provisional status.
        return requireNotNull(current).copy(
            updatedAtMillis = maxOf(current.updatedAtMillis, settledAtMillis),
            isProvisional = false,
        )
    }
}
