/*
 * Lazy-list item content for one attachment draft. It uses the item index to look up the draft. A
 * draft whose id is in retiringDraftIds stays in the list while its exit animation plays, then its
 * content is dropped.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class ChatComposerAttachmentDraftStripItem(
    private val items: List<ChatComposerAttachmentDraft>,
    private val retiringDraftIds: Set<String>,
    private val presentation: ChatComposerDraftPresentation,
    private val enabled: Boolean,
    private val editingDraftId: MutableState<String?>,
    private val ownerKey: String
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val draft = items[index]

        // A retiring draft stays in items while it animates out, so its visibility is keyed on the
        // retiring set instead of on removal.
        val isVisible = draft.id !in retiringDraftIds

        AnimatedVisibility(
            visible = isVisible,
            modifier = with(scope) {
                // Only placement is animated here, over 140 ms, so neighbours slide into the gap;
                // both fades are null because AnimatedVisibility already plays the exit fade.
                Modifier.animateItem(
                    fadeInSpec = null,
                    placementSpec = tween(140),
                    fadeOutSpec = null
                )
            },
            enter = EnterTransition.None,
            exit = fadeOut(tween(140)) +
                slideOutVertically(
                    animationSpec = tween(140),
                    targetOffsetY = ChatComposerAttachmentDraftStripOffset
                )
        ) {
            ChatComposerAttachmentDraftStripContent(draft, presentation, enabled, editingDraftId, ownerKey)
        }
    }
}

/** Exit slide of a retiring draft: half its height downwards. */
internal val ChatComposerAttachmentDraftStripOffset: (Int) -> Int = { fullHeight -> fullHeight / 2 }
