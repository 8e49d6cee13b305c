package com.alnemex.android.pulse

import androidx.compose.runtime.MutableState

private class PulseV2FeedReplyToggle(
    private val post: PulseV2Post,
    private val inlineReplyPostId: MutableState<String?>,
    private val inlineReactionPostId: MutableState<String?>,
) : (PulseV2Post) -> Unit {
    /**
     * Acts on the captured post and ignores the argument.
     */
    override fun invoke(it: PulseV2Post) {
        // Opens the reply box for this post, or closes it if it was already open.
        inlineReplyPostId.value =
            if (inlineReplyPostId.value == post.stableId) null else post.stableId
        // Clearing the reaction id keeps only one inline panel open.
        inlineReactionPostId.value = null
    }
}
