/*
 * Builds a small preview bitmap for an attachment draft off the main thread. The public entry
 * fixes a 320 px target and a zero frame time. The private loader switches to the IO dispatcher
 * and picks a decoder by draft kind.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.graphics.Bitmap

internal suspend fun loadDraftPreview(
    context: Context,
    draft: ChatComposerAttachmentDraft,
): Bitmap? = loadDraftPreviewBitmap(context.applicationContext, draft.effectiveUri, draft.kind, 320, 0)

// A draft tile's bitmap: images decoded with a power-of-two sample size near maxDimensionPx, the
// video frame at frameTimeMicros, the first PDF page; null for other kinds or unreadable sources.
private suspend fun loadDraftPreviewBitmap(
    context: Context,
    uri: android.net.Uri,
    kind: ChatComposerAttachmentDraftKind,
    maxDimensionPx: Int,
    frameTimeMicros: Long,
): Bitmap? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
    // Any exception while opening or decoding yields null instead of propagating.
    runCatching {
        when (kind) {
            ChatComposerAttachmentDraftKind.Image -> {
                val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, bounds) }
                var sampleSize = 1
                // Doubles the sample size while the halved longest side still reaches the target.
                // For 4000x3000 and 320, sizes 2, 4 and 8 pass and 16 stops (250), giving roughly
                // 500x375. Unreadable bounds leave it at 1.
                while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxDimensionPx) sampleSize *= 2
                // Reopened because the bounds pass already consumed the first stream.
                context.contentResolver.openInputStream(uri)?.use {
                    android.graphics.BitmapFactory.decodeStream(it, null, android.graphics.BitmapFactory.Options().apply { inSampleSize = sampleSize })
                }
            }
            ChatComposerAttachmentDraftKind.Video -> android.media.MediaMetadataRetriever().let { retriever ->
                try {
                    retriever.setDataSource(context, uri)
                    retriever.getFrameAtTime(frameTimeMicros)
                } finally {
                    // Runs in finally, so the retriever is freed even when setDataSource or frame
                    // extraction throws.
                    retriever.release()
                }
            }
            ChatComposerAttachmentDraftKind.Pdf -> renderPdfPreviewBytesFromUri(context, uri, maxDimensionPx)
                ?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
            else -> null
        }
    }.getOrNull()
}
