/*
 * Recomputes whether the group chat should keep following the bottom each time the list's
 * scroll-in-progress flag is emitted, delegating the decision to ChatBottomAnchorPolicy and
 * writing it into shared Compose state.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class FollowIntentCollector(
    private val previousScrollInProgress: Ref.BooleanRef,
    private val listState: LazyListState,
    private val groupTerminalSpacerKey: String,
    private val groupBottomFollowIntent: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The terminal spacer check runs only once scrolling has stopped; while a scroll is active
        // it is passed as false without querying the list.
        val next =
            ChatBottomAnchorPolicy.followIntentAfterScrollStateChange(
                currentFollowIntent = groupBottomFollowIntent.value,
                wasScrollInProgress = previousScrollInProgress.element,
                isScrollInProgress = value,
                terminalSpacerFullyVisible =
                    !value &&
                        listState.isTerminalSpacerFullyVisible(groupTerminalSpacerKey),
            )
        groupBottomFollowIntent.value = next
        // Stored after the policy call so the next emission compares against this one; the first
        // emission sees whatever the ref started with.
        previousScrollInProgress.element = value
    }
}
