package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/** Bound reference to openGroupAttachment, carrying the conversation state it needs. */
private data class OpenGroupAttachmentRef(
    val onOpenVisualAttachment: ((GroupMediaViewerRequest) -> Unit)?,
    val group: GroupConversationEntity?,
    val onReply: (GroupMessageEntity) -> Unit,
    val onReact: ((GroupMessageEntity) -> Unit)?,
    val onDeleteForEveryone: ((GroupMessageEntity) -> Unit)?,
    val scope: CoroutineScope,
    val saveGroupAttachmentForFullscreen: Ref.ObjectRef<((GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit)?>,
    val database: AlneMexDatabase,
    val appContext: Context,
    val context: Context,
    val groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
) : (GroupMessageEntity, TimelinePayloadPresentationEntity, SqlCompactBitmap?) -> Unit {
    /**
     * As a data class, two instances with equal fields compare equal, which a newly created lambda
     * never does. The call adds no logic of its own and forwards the stored fields plus its three
     * arguments.
     */
    override fun invoke(
        message: GroupMessageEntity,
        payload: TimelinePayloadPresentationEntity,
        thumbnailBitmap: SqlCompactBitmap?,
    ) {
        // The ObjectRef box is forwarded rather than its current element, so a handler assigned
        // into it after this instance was built is still reachable. A null thumbnailBitmap passes
        // through unchanged.
        GroupConversationDetailOpenGroupAttachment(
            onOpenVisualAttachment = onOpenVisualAttachment,
            group = group,
            onReply = onReply,
            onReact = onReact,
            onDeleteForEveryone = onDeleteForEveryone,
            scope = scope,
            saveGroupAttachmentForFullscreen = saveGroupAttachmentForFullscreen,
            database = database,
            appContext = appContext,
            context = context,
            groupAttachmentBubbleStates = groupAttachmentBubbleStates,
            message = message,
            payload = payload,
            thumbnailBitmap = thumbnailBitmap,
        )
    }
}
