/*
 * Renders one author-feed row by index: it looks up the post, adds its pinned and translation
 * state, and hands everything to PulseV2PostRow. The other callbacks pass through unchanged. Only
 * the row click is wrapped so that it reports this row's post.
 */
package com.alnemex.android.pulse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.alnemex.android.chat.ChatTranslationPresentation

internal class PulseV2AuthorFeedItemContent(
    private val items: List<PulseV2Post>,
    private val authorState: PulseV2AuthorFeedState,
    private val canTranslate: Boolean,
    private val translationPresentations: Map<String, ChatTranslationPresentation>,
    private val onAuthorSelected: (PulseV2Author) -> Unit,
    private val onTogglePin: (PulseV2Post) -> Unit,
    private val onHidePost: (PulseV2Post) -> Unit,
    private val onReportPost: (PulseV2Post) -> Unit,
    private val onTranslatePost: (PulseV2Post) -> Unit,
    private val onPostSelected: (PulseV2Post) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list access throws.
        val post = items[index]
        // Pinned state comes from the author's curation state. Translation comes from the map
        // keyed by stableId, and a missing entry passes null. The click lambda is remembered per
        // callback and post, so recomposition reuses it until either one changes.
        PulseV2PostRow(
            post = post,
            isPinned = authorState.curationState.containsPinnedPost(post),
            canTranslate = canTranslate,
            translationPresentation = translationPresentations[post.stableId],
            onAuthorSelected = onAuthorSelected,
            onTogglePin = onTogglePin,
            onHidePost = onHidePost,
            onReportPost = onReportPost,
            onTranslatePost = onTranslatePost,
            modifier = Modifier.clickable(onClick = remember(onPostSelected, post) { { onPostSelected(post) } }),
        )
    }
}
