/*
 * Renders the detail screen's main post with PulseV2PostRow and wires its reply and reaction
 * toggles to two shared MutableState flags. Pin state is read from the detail state's curation
 * state, and the translation presentation is looked up by stableId. The pin, hide, report,
 * translate and author callbacks are passed through unchanged.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.alnemex.android.chat.ChatTranslationPresentation

internal class PulseV2PostDetailPostItem(
    private val detailState: PulseV2PostDetailState,
    private val post: PulseV2Post,
    private val translationPresentations: Map<String, ChatTranslationPresentation>,
    private val canTranslate: Boolean,
    private val onAuthorSelected: (PulseV2Author) -> Unit,
    private val isReplyComposerOpen: MutableState<Boolean>,
    private val isReactionPickerOpen: MutableState<Boolean>,
    private val onTogglePin: (PulseV2Post) -> Unit,
    private val onHidePost: (PulseV2Post) -> Unit,
    private val onReportPost: (PulseV2Post) -> Unit,
    private val onTranslatePost: (PulseV2Post) -> Unit,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        val postIsPinned = detailState.curationState.containsPinnedPost(post)
        // Each toggle flips its own flag and clears the other only when its own flag becomes true,
        // so closing one never reopens the other and both can be false. For example, with reply
        // open, a reaction tap leaves reaction true and reply false.
        PulseV2PostRow(
            post = post,
            isPinned = postIsPinned,
            canTranslate = canTranslate,
            translationPresentation = translationPresentations[post.stableId],
            onAuthorSelected = onAuthorSelected,
            // Opening the reply composer and the reaction picker is mutually exclusive.
            onToggleReply = {
                isReplyComposerOpen.value = !isReplyComposerOpen.value
                if (isReplyComposerOpen.value) isReactionPickerOpen.value = false
            },
            onToggleReaction = {
                isReactionPickerOpen.value = !isReactionPickerOpen.value
                if (isReactionPickerOpen.value) isReplyComposerOpen.value = false
            },
            onTogglePin = onTogglePin,
            onHidePost = onHidePost,
            onReportPost = onReportPost,
            onTranslatePost = onTranslatePost,
        )
    }
}
