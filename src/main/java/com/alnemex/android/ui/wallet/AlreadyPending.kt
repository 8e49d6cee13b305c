package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus

private suspend fun alreadyPending(
    contactRequestRepository: ContactRequestRepository,
    participantAddress: String
): Boolean {
    // True only when this peer has an outgoing group contact request still pending.
    return contactRequestRepository
        .listForPeer(participantAddress)
        .hasPendingOutgoingGroupContactRequest()
}

/** Whether a contact request this wallet sent to the peer (from a group's member list) still waits. */
internal fun List<ContactRequestEntity>.hasPendingOutgoingGroupContactRequest(): Boolean = any {
    it.direction == ContactRequestDirection.Outgoing.value && it.status == ContactRequestStatus.Pending.value
}
