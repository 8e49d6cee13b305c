package com.alnemex.android.ui.wallet

import android.content.Context
import android.graphics.Bitmap

/**
 * Loads from effectiveUri with the application context, never the caller's own Context.
 */
private suspend fun loadDraftPreview(
    context: Context,
    draft: ChatComposerAttachmentDraft,
): Bitmap? = loadDraftPreviewBitmap(context.applicationContext, draft.effectiveUri, draft.kind, 320, 0)
