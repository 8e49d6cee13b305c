package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

/**
 * Binds the scroll inputs so callers get a plain (Long) -> Unit. The index map is fixed at
 * construction, so a changed timeline needs a new instance.
 */
private class ScrollToMessageFunction(
    private val timelineIndexByMessageId: Map<Long, Int>,
    private val detailState: ConversationDetailState,
    private val timelineFrame: ConversationDetailTimelineFrame,
    private val replyTargetNavigationMessageId: MutableState<Long?>,
    private val replyTargetNavigationGeneration: MutableState<Int>,
) : (Long) -> Unit {
    override fun invoke(messageId: Long) {
        scrollToMessage(
            timelineIndexByMessageId = timelineIndexByMessageId,
            detailState = detailState,
            timelineFrame = timelineFrame,
            replyTargetNavigationMessageId = replyTargetNavigationMessageId,
            replyTargetNavigationGeneration = replyTargetNavigationGeneration,
            messageId = messageId,
        )
    }
}
