package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AnimatedVisibilityScope.ChatComposerAttachmentDraftStripContent(
    draft: ChatComposerAttachmentDraft,
    presentation: ChatComposerDraftPresentation,
    enabled: Boolean,
    editingDraftId: MutableState<String?>,
    ownerKey: String,
) {
    // Edit only stores this draft's id in the shared state; remove and retry ask the runtime to
    // drop or restage it by ownerKey and id.
    ChatComposerAttachmentDraftCard(
        draft = draft,
        presentation = presentation,
        enabled = enabled,
        onEdit = { editingDraftId.value = draft.id },
        onRemove = { ChatComposerAttachmentDraftRuntime.remove(ownerKey, draft.id) },
        onRetry = { ChatComposerAttachmentDraftRuntime.retryStaging(ownerKey, draft.id) },
        onCaptionChange = { ChatComposerAttachmentDraftRuntime.updateCaption(ownerKey, draft.id, it) },
    )
}
