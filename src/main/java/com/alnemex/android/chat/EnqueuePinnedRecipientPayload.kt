package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity

/**
 * The expected wallet address comes from expectedOwner, so both owner arguments agree.
 */
internal suspend fun enqueuePinnedRecipientPayload(
    groupMessagingUseCase: GroupMessagingUseCase,
    entity: ConversationEntity,
    payload: String,
    expectedOwner: ProcessOwnedSendExpectedOwner
): EnqueuedContextualChatPayload =
    groupMessagingUseCase.chatSendUseCase.enqueueContextualPayload(
        conversation = entity,
        payload = payload,
        expectedWalletAddress = expectedOwner.walletAddress,
        expectedOwner = expectedOwner
    )
