/*
 * Wraps one group voice payload send so it can be called later, with all its inputs fixed at
 * construction.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase

internal class GroupVoiceAttachmentAction(
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val targetGroupId: String,
    private val senderAddress: String,
    private val payload: String,
    private val stableGroupEventId: String,
    private val createdAtMillis: Long
) {
    suspend operator fun invoke(): EnqueuedGroupAction {
        // Each invoke forwards the same stable event id and creation time, so repeated calls send
        // identical identifiers for this payload.
        return groupMessagingUseCase.sendGroupPayload(
            groupId = targetGroupId,
            senderAddress = senderAddress,
            payload = payload,
            stableEventId = stableGroupEventId,
            stableCreatedAtMillis = createdAtMillis
        )
    }
}
