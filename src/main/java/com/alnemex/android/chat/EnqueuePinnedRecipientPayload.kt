package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity

/**
 * Walker escalation is disabled; the active wallet address comes from expectedOwner, so both owner
 * arguments agree.
 */
internal suspend fun enqueuePinnedRecipientPayload(
    groupMessagingUseCase: GroupMessagingUseCase,
    entity: ConversationEntity,
    payload: String,
    expectedOwner: ProcessOwnedSendExpectedOwner
): EnqueuedContextualChatPayload =
    groupMessagingUseCase.chatSendUseCase.enqueueContextualPayload(
        entity = entity,
        payload = payload,
        useSessionEscalationWalker = false,
        currentActiveWalletAddress = expectedOwner.walletAddress,
        expectedOwner = expectedOwner
    )
