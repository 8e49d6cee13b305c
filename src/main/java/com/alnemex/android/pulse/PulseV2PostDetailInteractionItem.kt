/*
 * Renders the interaction panel for one post as a lazy-list item, taking the reply-composer and
 * reaction-picker open flags from shared MutableState holders so that writes to either holder
 * recompose this item.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PulseV2PostDetailInteractionItem(
    private val post: PulseV2Post,
    private val repository: PulseV2Repository,
    private val request: PulseV2FeedRequest,
    private val canTranslate: Boolean,
    private val translationStatus: String,
    private val onTranslateDraft: (String, (String) -> Unit) -> Unit,
    private val isReplyComposerOpen: MutableState<Boolean>,
    private val onReplySubmitted: () -> Unit,
    private val isReactionPickerOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        // Reading both values here, during composition, subscribes this item to the two states.
        val reactionPickerOpen = isReactionPickerOpen.value
        val replyComposerOpen = isReplyComposerOpen.value
        // The wrapped submit callback sets the composer flag to false before calling
        // onReplySubmitted, so a sent reply always leaves the composer closed.
        PulseV2PostDetailInteractionPanel(
            post = post,
            repository = repository,
            request = request,
            reactionPickerOpen = reactionPickerOpen,
            replyComposerOpen = replyComposerOpen,
            canTranslate = canTranslate,
            translationStatus = translationStatus,
            onTranslateDraft = onTranslateDraft,
            onReplySubmitted = {
                isReplyComposerOpen.value = false
                onReplySubmitted()
            },
        )
    }
}
