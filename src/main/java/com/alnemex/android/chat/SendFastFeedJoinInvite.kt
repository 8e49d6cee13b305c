package com.alnemex.android.chat

internal suspend fun sendFastFeedJoinInvite(
    gmuc: GroupMessagingUseCase,
    invitePayload: String,
    requesterAddress: String,
    createdAt: Long,
) {
    // A false result throws IllegalStateException, so callers never continue past failed delivery.
    check(gmuc.sendInviteViaFast(invitePayload, requesterAddress, createdAt)) {
        "Epoch delivery failed."
    }
}
