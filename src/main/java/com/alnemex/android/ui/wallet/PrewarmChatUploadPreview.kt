package com.alnemex.android.ui.wallet

import android.graphics.BitmapFactory

/**
 * Decodes the upload's preview bytes into the preview bitmap memory under its cache key, so the
 * upload row and the final message row show it without decoding again. Null bytes are skipped.
 */
internal fun prewarmChatUploadPreview(cacheKey: String, previewBytes: ByteArray?, isVideo: Boolean) {
    if (previewBytes == null || previewBytes.isEmpty() || ChatPreviewBitmapMemory.get(cacheKey) != null) return
    val bitmap = BitmapFactory.decodeByteArray(previewBytes, 0, previewBytes.size) ?: return
    ChatPreviewBitmapMemory.put(cacheKey, bitmap)
}
