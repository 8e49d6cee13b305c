/*
 * Wraps a click action that looks up the sender's participant by address key and passes it to the
 * callback; an unknown key does nothing.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupParticipantEntity

private class RequestParticipantContactAction(
    private val participantsByAddress: Map<String, GroupParticipantEntity>,
    private val senderAddressKey: String,
    private val onRequestParticipantContact: (GroupParticipantEntity) -> Unit
) : () -> Unit {
    override fun invoke() {
        participantsByAddress[senderAddressKey]?.let(onRequestParticipantContact)
    }
}
