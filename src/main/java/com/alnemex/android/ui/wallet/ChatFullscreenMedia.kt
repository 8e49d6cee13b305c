/*
 * Holds one chat media item for fullscreen display: its local file, MIME type, kind flags,
 * optional group-message context and actions, SQL scope and source coordinates, and a preloaded
 * thumbnail and gallery list. The identity below is derived from the source fields.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity

internal data class ChatFullscreenMedia(
    val messageId: Long,
    val localPath: String,
    val mimeType: String,
    val title: String,
    val isVideo: Boolean,
    val isPdf: Boolean = false,
    val isolatedFromDirectGallery: Boolean = false,
    val isGalleryOverlay: Boolean = false,
    val groupMediaState: AttachmentBubbleState? = null,
    val action: SqlAttachmentActionDescriptor? = null,
    val groupMessage: GroupMessageEntity? = null,
    val groupActions: GroupFullscreenMediaActions? = null,
    val scopeKind: String,
    val scopeId: String,
    val sourceKind: String,
    val sourceId: String,
    val sourceRevision: String,
    val presentation: TimelinePayloadPresentationEntity,
    val initialSqlThumbnail: SqlCompactBitmap? = null,
    val initialGalleryItems: List<FullscreenSqlGalleryItem> = emptyList(),
    val verifiedFileFingerprint: FullscreenVerifiedFileFingerprint? = null,
    val sqlLocalRenderAuthority: FullscreenSqlLocalRenderAuthority? = null
) {
    /**
     * Built anew on each read, so a copy() that changes sourceKind, sourceId or sourceRevision
     * always yields a matching identity. scopeKind and scopeId are not part of it.
     */
    val identity: FullscreenSqlMediaIdentity
        get() = FullscreenSqlMediaIdentity(sourceKind, sourceId, sourceRevision)
}
