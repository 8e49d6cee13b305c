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

/**
 * A message in the timeline becomes a navigation request; the generation bump makes a repeated
 * request for the same id a new one. A message outside the loaded window is materialized first.
 */
private fun scrollToMessage(
    timelineIndexByMessageId: Map<Long, Int>,
    detailState: ConversationDetailState,
    timelineFrame: ConversationDetailTimelineFrame,
    replyTargetNavigationMessageId: MutableState<Long?>,
    replyTargetNavigationGeneration: MutableState<Int>,
    messageId: Long,
) {
    if (timelineIndexByMessageId[messageId] == null) {
        if (detailState.messages.none { it.id == messageId }) return
        timelineFrame.materializeReplyTarget(messageId)
    }
    replyTargetNavigationMessageId.value = messageId
    replyTargetNavigationGeneration.value += 1
}
