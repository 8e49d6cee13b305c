/*
 * Renders the feed entry at a given index as a post row, optionally followed by an inline panel
 * for reacting or replying. Two shared MutableState holders record which post has its reaction
 * controls or reply composer open. Each toggle clears the other holder, so a post shows either
 * reactions or the reply composer. The panel appears only when a repository and request are
 * supplied, and its completed actions call the refresh callback. Other row actions go straight to
 * the caller's callbacks.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.alnemex.android.chat.ChatTranslationPresentation

/**
 * Implements the composable lazy-item content function type, so an instance can be passed directly
 * as item content; the scope argument is unused.
 */
internal class PulseV2FeedItem(
    private val items: List<PulseV2Post>,
    private val feedState: PulseV2FeedViewState,
    private val canTranslate: Boolean,
    private val translationPresentations: Map<String, ChatTranslationPresentation>,
    private val onAuthorSelected: (PulseV2Author) -> Unit,
    private val inlineReplyPostId: MutableState<String?>,
    private val inlineReactionPostId: MutableState<String?>,
    private val onTogglePin: (PulseV2Post) -> Unit,
    private val onHidePost: (PulseV2Post) -> Unit,
    private val onReportPost: (PulseV2Post) -> Unit,
    private val onTranslatePost: (PulseV2Post) -> Unit,
    private val onPostSelected: (PulseV2Post) -> Unit,
    private val repository: PulseV2Repository?,
    private val request: PulseV2FeedRequest?,
    private val translationStatus: String,
    private val onTranslateDraft: (String, String) -> Unit,
    private val onRefresh: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val post = items[index]
        Column {
            // The toggle and click lambdas are remembered, keyed on the states and the post, so
            // they are rebuilt when the post at this index changes.
            PulseV2PostRow(
                post = post,
                isPinned = feedState.curationState.containsPinnedPost(post),
                canTranslate = canTranslate,
                translationPresentation = translationPresentations[post.stableId],
                onAuthorSelected = onAuthorSelected,
                onToggleReply = remember(inlineReplyPostId, post, inlineReactionPostId) {
                    {
                        // Tapping reply on the post that is already open closes it; otherwise the
                        // composer moves here. For example, if post A is open and B is tapped,
                        // only B stays open.
                        inlineReplyPostId.value =
                            if (inlineReplyPostId.value == post.stableId) {
                                null
                            } else {
                                post.stableId
                            }
                        // Closing the reaction controls keeps only one inline mode active.
                        inlineReactionPostId.value = null
                    }
                },
                onToggleReaction = remember(inlineReactionPostId, post, inlineReplyPostId) {
                    {
                        // Same toggle rule as replies, applied to the reaction controls.
                        inlineReactionPostId.value =
                            if (inlineReactionPostId.value == post.stableId) {
                                null
                            } else {
                                post.stableId
                            }
                        // Closing the reply composer keeps only one inline mode active.
                        inlineReplyPostId.value = null
                    }
                },
                onTogglePin = onTogglePin,
                onHidePost = onHidePost,
                onReportPost = onReportPost,
                onTranslatePost = onTranslatePost,
                modifier =
                    Modifier.clickable(
                        onClick = remember(onPostSelected, post) {
                            { onPostSelected(post) }
                        }
                    )
            )
            // Selecting either mode opens the panel, but without a repository or request nothing
            // is drawn even if this post is selected.
            if (
                (
                    inlineReactionPostId.value == post.stableId ||
                        inlineReplyPostId.value == post.stableId
                ) && repository != null && request != null
            ) {
                // The toggles never leave both flags true for one post, so the panel shows one
                // mode; completed actions trigger onRefresh.
                PulseV2InlineFeedPostPanel(
                    post = post,
                    repository = repository,
                    request = request,
                    showReactionControls = inlineReactionPostId.value == post.stableId,
                    showReplyComposer = inlineReplyPostId.value == post.stableId,
                    canTranslate = canTranslate,
                    translationStatus = translationStatus,
                    onTranslateDraft = onTranslateDraft,
                    onActionCompleted = onRefresh,
                )
            }
        }
    }
}
