/*
 * Renders one reply of the post detail list by index, fetching the post from items and drawing it
 * with PulseV2PostRow. Pin state comes from the detail state's curation state, and the translation
 * presentation is looked up by the post's stableId.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alnemex.android.chat.ChatTranslationPresentation

internal class PulseV2PostDetailItemContent(
    private val items: List<PulseV2Post>,
    private val detailState: PulseV2PostDetailState,
    private val canTranslate: Boolean,
    private val translationPresentations: Map<String, ChatTranslationPresentation>,
    private val onAuthorSelected: (PulseV2Author) -> Unit,
    private val onTogglePin: (PulseV2Post) -> Unit,
    private val onHidePost: (PulseV2Post) -> Unit,
    private val onReportPost: (PulseV2Post) -> Unit,
    private val onTranslatePost: (PulseV2Post) -> Unit,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 is the lazy-list index and must lie within items, or the lookup throws.
        val reply = items[p2]
        // A post with no entry in translationPresentations gets null here.
        PulseV2PostRow(
            post = reply,
            isPinned = detailState.curationState.containsPinnedPost(reply),
            canTranslate = canTranslate,
            translationPresentation = translationPresentations[reply.stableId],
            onAuthorSelected = onAuthorSelected,
            onTogglePin = onTogglePin,
            onHidePost = onHidePost,
            onReportPost = onReportPost,
            onTranslatePost = onTranslatePost,
        )
    }
}
