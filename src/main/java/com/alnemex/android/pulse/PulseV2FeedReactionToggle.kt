package com.alnemex.android.pulse

import androidx.compose.runtime.MutableState

private class PulseV2FeedReactionToggle(
    private val post: PulseV2Post,
    private val inlineReactionPostId: MutableState<String?>,
    private val inlineReplyPostId: MutableState<String?>,
) : (PulseV2Post) -> Unit {
    /**
     * Acts on the captured post and ignores the argument.
     */
    override fun invoke(it: PulseV2Post) {
        // Opens the reaction picker for this post, or closes it if it was already open.
        inlineReactionPostId.value =
            if (inlineReactionPostId.value == post.stableId) null else post.stableId
        // Clearing the reply id keeps only one inline panel open.
        inlineReplyPostId.value = null
    }
}
