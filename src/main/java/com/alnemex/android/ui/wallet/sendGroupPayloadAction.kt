/*
 * Sends a group payload with its local media postimage by delegating to the group messaging use
 * case, which returns the enqueued group action.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.TimelineLocalMediaPostimage

/**
 * The caller supplies the event id and creation time, which go through unchanged as the stable
 * event id and stable creation time.
 */
private suspend fun sendGroupPayloadAction(
    groupMessagingUseCase: GroupMessagingUseCase,
    targetGroupId: String,
    senderAddress: String,
    payload: String,
    localMediaPostimage: TimelineLocalMediaPostimage,
    stableGroupEventId: String,
    initialCreatedAtMillis: Long
): EnqueuedGroupAction = groupMessagingUseCase.sendGroupPayloadWithLocalMediaPostimage(
    groupId = targetGroupId,
    senderAddress = senderAddress,
    payload = payload,
    localMediaPostimage = localMediaPostimage,
    stableEventId = stableGroupEventId,
    stableCreatedAtMillis = initialCreatedAtMillis
)
