/*
 * Saves chat attachments into a chosen document tree one descriptor at a time and adds each result
 * to a DeviceSaveSummary. After all saves it combines that sum with visualSummary and reports it
 * once through onFeedback.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.net.Uri

internal class SaveChatAttachmentsToDevice(
    private val actionsToSave: List<SqlAttachmentActionDescriptor>,
    private val onFeedback: (ChatGalleryDeviceSaveFeedback) -> Unit,
    private val visualSummary: DeviceSaveSummary,
    private val appContext: Context,
    private val chatAttachmentController: ChatAttachmentController,
    private val treeUri: Uri,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Each source is saved once, and at most 32 sources per request.
        val actions = actionsToSave.distinctBy { Pair(it.sourceKind, it.sourceId) }
            .take(32)
        var summary = DeviceSaveSummary()
        actions.forEach { descriptor ->
            summary += saveChatAttachmentMessageToDevice(
                context = appContext,
                chatAttachmentController = chatAttachmentController,
                descriptor = descriptor,
                treeUri = treeUri,
            )
        }
        // A save that throws ends the loop before onFeedback is reached.
        onFeedback((visualSummary + summary).toFeedback())
    }
}
