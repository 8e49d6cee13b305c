/*
 * Immutable inputs for one preview lookup: cache key, revision, payload kind, optional paths or
 * bytes, and a PDF flag.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexChatPayloadKind

internal data class GroupTimelinePreviewRequest(
    val cacheKey: String,
    val sourceRevision: String,
    val kind: AlneMexChatPayloadKind,
    val localPath: String?,
    val previewPath: String?,
    val previewBytes: ByteArray?,
    val isPdf: Boolean,
)
