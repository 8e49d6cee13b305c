/*
 * Carries everything a media viewer needs for one group message: the local file and its MIME type,
 * the video and PDF flags, the source kind, id and revision, the presentation and an optional
 * compact thumbnail. Action callbacks take the message itself, and onSave also takes the
 * presentation, so the viewer can act without looking anything up.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity

data class GroupMediaViewerRequest(
    val groupId: String,
    val messageId: Long,
    val localPath: String,
    val mimeType: String,
    val title: String,
    val isVideo: Boolean,
    val isPdf: Boolean,
    val sourceKind: String,
    val sourceId: String,
    val sourceRevision: String,
    val presentation: TimelinePayloadPresentationEntity,
    val sqlThumbnail: SqlCompactBitmap?,
    val message: GroupMessageEntity,
    val onReply: (GroupMessageEntity) -> Unit,
    val onReact: (GroupMessageEntity) -> Unit,
    val onSave: (GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit,
    val onDeleteForEveryone: (GroupMessageEntity) -> Unit
)
