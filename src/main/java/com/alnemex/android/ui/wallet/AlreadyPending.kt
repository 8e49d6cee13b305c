package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactRequestRepository

private suspend fun alreadyPending(
    contactRequestRepository: ContactRequestRepository,
    participantAddress: String
): Boolean {
    // True only when this peer has an outgoing group contact request still pending.
    return contactRequestRepository
        .listForPeer(participantAddress)
        .hasPendingOutgoingGroupContactRequest()
}
