/*
 * Resolves one chat attachment request to a descriptor and saves it. File payloads go to
 * requestFileSave with the directory launcher and pending state. Other kinds are written to the
 * device directly and reported through onFeedback.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayloadKind

internal suspend fun saveChatAttachmentRequest(
    controller: ChatAttachmentController,
    request: ChatAttachmentOpenRequest,
    context: Context,
    onFeedback: (ChatGalleryDeviceSaveFeedback?) -> Unit,
    appContext: Context?,
    fileSaveDirectoryLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    pendingFileSaveActions: MutableState<List<SqlAttachmentActionDescriptor>>,
    pendingVisualSaveSummary: MutableState<DeviceSaveSummary?>,
) {
    val descriptor = controller.sqlAttachmentAction(request)
    // A missing descriptor or an unsaveable payload only shows a short toast; onFeedback is not
    // called.
    if (descriptor == null || !isSaveableChatAttachment(descriptor.payload)) {
        Toast.makeText(context, "Keine speicherbare Datei gefunden.".alnemexText(), Toast.LENGTH_SHORT).show()
        return
    }
    // Only File payloads go through the directory launcher; other kinds need a non-null
    // appContext, since the !! throws otherwise.
    if (descriptor.payload.kind == AlneMexChatPayloadKind.File) {
        requestFileSave(fileSaveDirectoryLauncher, pendingFileSaveActions, pendingVisualSaveSummary, listOf(descriptor))
    } else onFeedback(saveChatAttachmentMessageToDevice(appContext!!, controller, descriptor).toFeedback())
}
