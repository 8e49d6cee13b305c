/*
 * Sends the join invite payload to the requester through sendInviteViaFast; a false result throws
 * IllegalStateException.
 */
package com.alnemex.android.chat

internal suspend fun sendFastFeedJoinInvite(
    groupMessaging: GroupMessagingUseCase,
    invitePayload: String,
    requesterAddress: String,
    createdAt: Long,
) {
    check(groupMessaging.sendInviteViaFast(invitePayload, requesterAddress, createdAt)) {
        "Epoch delivery failed."
    }
}
