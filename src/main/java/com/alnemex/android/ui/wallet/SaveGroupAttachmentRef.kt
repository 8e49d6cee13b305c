package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.MutableState

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.TimelinePayloadPresentationEntity

import kotlinx.coroutines.CoroutineScope

/** Bound reference to saveGroupAttachment, carrying the conversation state it needs. */
private data class SaveGroupAttachmentRef(
    val scope: CoroutineScope,
    val database: AlneMexDatabase,
    val appContext: Context,
    val context: Context,
    val groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
) : (GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit {
    /**
     * Data class equality makes two refs over the same scope, database, contexts and state holder
     * equal.
     */
    override fun invoke(
        message: GroupMessageEntity,
        payload: TimelinePayloadPresentationEntity,
    ) {
        // Only shared conversation state is bound; message and payload arrive per call, so one
        // instance can handle any message.
        GroupConversationDetailSaveGroupAttachment(
            scope = scope,
            database = database,
            appContext = appContext,
            context = context,
            groupAttachmentBubbleStates = groupAttachmentBubbleStates,
            message = message,
            payload = payload,
        )
    }
}
