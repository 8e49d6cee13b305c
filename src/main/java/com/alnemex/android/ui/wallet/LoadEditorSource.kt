package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState

private fun loadEditorSource(
    context: Context,
    draft: ChatComposerAttachmentDraft,
    currentPage: MutableState<Int>,
): DraftEditorSource {
    // Reads the current page once, so a later page change needs a new load.
    return loadDraftEditorSource(
        context = context.applicationContext,
        uri = draft.effectiveUri,
        kind = draft.kind,
        maxDimensionPx = 1800,
        pdfPageIndex = currentPage.value,
    )
}
