package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupParticipantEntity

internal class GroupMembersContactRequest(
    private val onRequestParticipantContact: (GroupParticipantEntity) -> Unit,
    private val participant: GroupParticipantEntity,
    private val addressKey: String
) : () -> Unit {
    override fun invoke() {
        // Passes a copy whose addressKey is (the address) replaced by the given key, leaving the held
        // participant unchanged.
        onRequestParticipantContact(participant.copy(address = addressKey))
    }
}
