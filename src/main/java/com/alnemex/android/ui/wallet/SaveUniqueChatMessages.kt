/*
 * Saves the attachments of several messages in one pass. Each message becomes a descriptor, and
 * all non-file payloads are written to the device at once, with their results summed. If there are
 * file payloads, they go to requestFileSave together with that summary; otherwise the summary is
 * reported right away.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun saveUniqueChatMessages(
    uniqueMessages: List<MessageEntity>,
    onFeedback: (ChatGalleryDeviceSaveFeedback?) -> Unit,
    controller: ChatAttachmentController,
    appContext: Context?,
    fileSaveDirectoryLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    pendingFileSaveActions: MutableState<List<SqlAttachmentActionDescriptor>>,
    pendingVisualSaveSummary: MutableState<DeviceSaveSummary?>,
) {
    // Messages without a descriptor are dropped, and ensureActive lets cancellation stop the loop
    // between lookups.
    val descriptors = uniqueMessages.mapNotNull {
        currentCoroutineContext().ensureActive()
        controller.sqlAttachmentAction(it, false)
    }
    val fileDescriptors = descriptors.filter { it.payload.kind == AlneMexChatPayloadKind.File }
    val visualDescriptors = descriptors.filterNot { it.payload.kind == AlneMexChatPayloadKind.File }
    // Each visual save runs in turn and is added to a running DeviceSaveSummary; appContext!!
    // throws if it is null and any visual descriptor exists.
    val visualSummary = visualDescriptors.fold(DeviceSaveSummary()) { summary, descriptor ->
        currentCoroutineContext().ensureActive()
        summary + saveChatAttachmentMessageToDevice(appContext!!, controller, descriptor)
    }
    // When files are present, onFeedback is not called here; the visual summary is passed into
    // requestFileSave instead.
    if (fileDescriptors.isNotEmpty()) {
        requestFileSave(fileSaveDirectoryLauncher, pendingFileSaveActions, pendingVisualSaveSummary, fileDescriptors, visualSummary)
    } else onFeedback(visualSummary.toFeedback())
}
