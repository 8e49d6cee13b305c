package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.TimelinePayloadPresentationEntity

import com.alnemex.android.i18n.alnemexText
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bound reference to saveGroupAttachment, carrying the conversation state it needs. */
internal data class SaveGroupAttachmentRef(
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

/**
 * Resolves the group attachment shown by [payload] through the bound attachment controller and
 * copies it into the device's shared media; the outcome is shown as a toast.
 */
internal fun GroupConversationDetailSaveGroupAttachment(
    scope: CoroutineScope,
    database: AlneMexDatabase,
    appContext: Context,
    context: Context,
    groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
    message: GroupMessageEntity,
    payload: TimelinePayloadPresentationEntity,
) {
    scope.launch {
        val saved = runCatching {
            val (descriptor, file) = resolveGroupAttachmentFile(message, payload, groupAttachmentBubbleStates)
            withContext(Dispatchers.IO) { saveGroupAttachmentFileToMediaStore(appContext, file, descriptor.payload) }
        }.getOrNull()
        val text = if (saved != null) alnemexText("Gespeichert.") else alnemexText("Keine speicherbare Datei gefunden.")
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}

/**
 * The current SQL descriptor of the group attachment and its file in the cache, downloaded if
 * needed; download states go to the message's bubble state. Throws when no controller is bound or
 * the shown presentation is no longer the current one.
 */
internal suspend fun resolveGroupAttachmentFile(
    message: GroupMessageEntity,
    payload: TimelinePayloadPresentationEntity,
    groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
): Pair<SqlAttachmentActionDescriptor, File> {
    val controller = checkNotNull(ChatVoicePlaybackBridge.boundController) { "attachment_controller_unbound" }
    val descriptor = checkNotNull(controller.sqlAttachmentAction(message.toSharedGroupMediaMessage(), isGroup = true)) {
        "group_attachment_missing"
    }
    check(descriptor.sourceRevision == payload.sourceRevision) { "group_attachment_changed" }
    val file = controller.resolveExplicitChatAttachmentToCache(descriptor) { state ->
        groupAttachmentBubbleStates.value = groupAttachmentBubbleStates.value + (message.id to state)
    }
    return descriptor to file
}
