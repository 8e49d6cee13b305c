/*
 * Opens a tapped group chat attachment. The callable data class holds the conversation's callbacks
 * and state, and each call forwards them, with the tapped message, payload and thumbnail, to the
 * top-level open function. That function runs in the given scope and resolves the file through
 * resolveGroupAttachmentFile, which also writes download states into the bubble-state map under
 * the message id. It then either passes a GroupMediaViewerRequest to the in-app viewer or starts
 * an outside app through a FileProvider URI. Any failure inside the coroutine ends in a short
 * localized toast.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider

import androidx.compose.runtime.MutableState

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity

import kotlin.jvm.internal.Ref

import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bound reference to openGroupAttachment, carrying the conversation state it needs. */
internal data class OpenGroupAttachmentRef(
    val onOpenVisualAttachment: ((GroupMediaViewerRequest) -> Unit)?,
    val group: GroupConversationEntity?,
    val onReply: (GroupMessageEntity) -> Unit,
    val onReact: ((GroupMessageEntity) -> Unit)?,
    val onDeleteForEveryone: ((GroupMessageEntity) -> Unit)?,
    val scope: CoroutineScope,
    val saveGroupAttachmentForFullscreen: Ref.ObjectRef<out ((GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit)?>,
    val database: AlneMexDatabase,
    val appContext: Context,
    val context: Context,
    val groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
) : (GroupMessageEntity, TimelinePayloadPresentationEntity, SqlCompactBitmap?) -> Unit {
    /**
     * Lets an instance stand wherever a three-argument open callback is expected; it holds no
     * state between calls beyond its constructor values.
     */
    override fun invoke(
        message: GroupMessageEntity,
        payload: TimelinePayloadPresentationEntity,
        thumbnailBitmap: SqlCompactBitmap?,
    ) {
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

/**
 * Opens a group attachment: images, videos and PDFs in the group's fullscreen viewer when one is
 * given, anything else in an outside app. The file is resolved first; a failure shows a toast.
 */
internal fun GroupConversationDetailOpenGroupAttachment(
    onOpenVisualAttachment: ((GroupMediaViewerRequest) -> Unit)?,
    group: GroupConversationEntity?,
    onReply: (GroupMessageEntity) -> Unit,
    onReact: ((GroupMessageEntity) -> Unit)?,
    onDeleteForEveryone: ((GroupMessageEntity) -> Unit)?,
    scope: CoroutineScope,
    saveGroupAttachmentForFullscreen: Ref.ObjectRef<out ((GroupMessageEntity, TimelinePayloadPresentationEntity) -> Unit)?>,
    database: AlneMexDatabase,
    appContext: Context,
    context: Context,
    groupAttachmentBubbleStates: MutableState<Map<Long, AttachmentBubbleState>>,
    message: GroupMessageEntity,
    payload: TimelinePayloadPresentationEntity,
    thumbnailBitmap: SqlCompactBitmap?,
) {
    // The work runs in the caller's scope, so if that scope is cancelled the coroutine is
    // cancelled with it.
    scope.launch {
        // One catch covers every step: the unbound-controller, missing-descriptor and
        // changed-revision checks in resolveGroupAttachmentFile, a FileProvider path error and a
        // failed startActivity all reach onFailure and become the toast.
        runCatching {
            val (descriptor, file) = resolveGroupAttachmentFile(message, payload, groupAttachmentBubbleStates)
            val parsed = descriptor.payload
            val mimeType = AttachmentOpenPolicy.mimeType(parsed)
            // A null or blank file name falls back to the cached file's name, so a payload
            // fileName of "  " is titled with the file's own name.
            val title = parsed.fileName?.takeIf { it.isNotBlank() } ?: file.name
            // All three conditions must hold, so an image still goes to an outside app when no
            // viewer callback or no group is given.
            if (
                onOpenVisualAttachment != null && group != null &&
                GroupAttachmentViewerPolicy.usesInternalFullscreenViewer(parsed.kind, parsed.mimeType, parsed.fileName)
            ) {
                // Null reply-side callbacks become no-op lambdas. The save callback is read from
                // the ObjectRef at this moment, so a value set after the ref was built is still
                // used.
                onOpenVisualAttachment(
                    GroupMediaViewerRequest(
                        groupId = group.groupId,
                        messageId = message.id,
                        localPath = file.absolutePath,
                        mimeType = mimeType,
                        title = title,
                        isVideo = parsed.kind == AlneMexChatPayloadKind.Video,
                        isPdf = isPdfAttachment(parsed.mimeType, parsed.fileName),
                        sourceKind = descriptor.sourceKind,
                        sourceId = descriptor.sourceId,
                        sourceRevision = descriptor.sourceRevision,
                        presentation = payload,
                        sqlThumbnail = thumbnailBitmap,
                        message = message,
                        onReply = onReply,
                        onReact = onReact ?: {},
                        onSave = saveGroupAttachmentForFullscreen.element ?: { _, _ -> },
                        onDeleteForEveryone = onDeleteForEveryone ?: {},
                    )
                )
            } else {
                // The authority must match a FileProvider declared for the app, and the file must
                // lie under one of its configured paths, or this call throws.
                val uri = FileProvider.getUriForFile(context, "com.alnemex.app.fileprovider", file)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, mimeType)
                    // Without this flag the receiving app could not read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(Intent.createChooser(intent, AttachmentOpenPolicy.chooserTitle(parsed)))
            }
        }.onFailure { error ->
            Toast.makeText(context, error.localizedUiError("Anhang konnte nicht geoeffnet werden."), Toast.LENGTH_SHORT).show()
        }
    }
}
