package com.alnemex.android.db

/**
 * Pure policy for messaging + inbound quarantine without Room or Android dependencies.
 */
object ContactRequestGatePolicy {
    /**
     * Picks the messaging gate from visible requests for a contact pair.
     *
     * `Accepted` always wins. Pending rows contribute first; `rejected`, `retracted`, and
     * `expired` rows only matter when no pending or accepted row exists.
     *
     * When multiple requests share the same visible status, newer rows win as a secondary rule.
     */
    fun evaluate(entries: List<ContactRequestEntity>): ContactRequestMessagingGate {
        // No stored rows at all is reported as NoRequest rather than a terminal gate.
        if (entries.isEmpty()) {
            return ContactRequestMessagingGate.NoRequest
        }

        // Checked before sorting, so one accepted row of any age overrides newer pending or
        // terminal rows.
        if (entries.any { it.status == ContactRequestStatus.Accepted.value }) {
            return ContactRequestMessagingGate.Allowed
        }

        // Pending rows sort first, then newest first by updatedAtMillis within each group.
        val sortedByStatus = entries.sortedWith(
            compareByDescending<ContactRequestEntity> { it.status == ContactRequestStatus.Pending.value }
                .thenByDescending { it.updatedAtMillis },
        )

        // Incoming pending wins over outgoing pending whatever their timestamps.
        if (sortedByStatus.any {
                it.status == ContactRequestStatus.Pending.value &&
                    it.direction == ContactRequestDirection.Incoming.value
            }
        ) {
            return ContactRequestMessagingGate.PendingIncoming
        }

        if (sortedByStatus.any {
                it.status == ContactRequestStatus.Pending.value &&
                    it.direction == ContactRequestDirection.Outgoing.value
            }
        ) {
            return ContactRequestMessagingGate.PendingOutgoing
        }

        // With no accepted or pending row left, this is the most recently updated terminal row. A
        // status that canonical cannot map gives NoRequest.
        val dominant = sortedByStatus.first()
        return when (ContactRequestStatus.canonical(dominant.status)) {
            ContactRequestStatus.Accepted -> ContactRequestMessagingGate.Allowed
            ContactRequestStatus.Pending -> ContactRequestMessagingGate.PendingOutgoing
            ContactRequestStatus.Rejected -> ContactRequestMessagingGate.Rejected
            ContactRequestStatus.Retracted -> ContactRequestMessagingGate.Retracted
            ContactRequestStatus.Expired -> ContactRequestMessagingGate.Expired
            null -> ContactRequestMessagingGate.NoRequest
        }
    }
}
