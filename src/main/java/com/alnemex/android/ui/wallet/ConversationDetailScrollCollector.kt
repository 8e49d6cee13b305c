/*
 * Consumes (scroll in progress, can scroll forward) pairs to keep the chat's bottom-follow intent
 * and user-scroll flags current. The flags persist between emissions through refs and Compose
 * state, and previousScrollInProgress is written last so each emission compares against the prior
 * one.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class ConversationDetailScrollCollector(
    private val scrollWasUserInitiated: Ref.BooleanRef,
    private val previousScrollInProgress: Ref.BooleanRef,
    private val listState: LazyListState,
    private val userTimelineScrollSequenceActive: MutableState<Boolean>,
    private val bottomFollowIntent: MutableState<Boolean>
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (inProgress, canScrollForward) = value
        // A scroll counts as user-initiated only while running with room to scroll forward.
        if (inProgress && canScrollForward) {
            scrollWasUserInitiated.element = true
            if (!userTimelineScrollSequenceActive.value) userTimelineScrollSequenceActive.value = true
        }
        // The spacer check runs only when idle; during a scroll it is passed as false.
        bottomFollowIntent.value = ChatBottomAnchorPolicy.followIntentAfterScrollStateChange(
            currentFollowIntent = bottomFollowIntent.value,
            wasScrollInProgress = previousScrollInProgress.element,
            isScrollInProgress = inProgress,
            terminalSpacerFullyVisible = !inProgress && listState.isTerminalSpacerFullyVisible("chat_bottom_spacer"),
            scrollWasUserInitiated = scrollWasUserInitiated.element
        )
        // On the scrolling-to-idle transition, clear the user flags after the policy has read
        // them.
        if (previousScrollInProgress.element && !inProgress) {
            scrollWasUserInitiated.element = false
            if (userTimelineScrollSequenceActive.value) userTimelineScrollSequenceActive.value = false
        }
        previousScrollInProgress.element = inProgress
    }
}
