/*
 * Runs the send step for a chat selection as a no-argument callback. Plain lists, the scope and
 * the callbacks are captured when the object is built. The MutableState fields are read and
 * written when it runs, so the same instance sees later selection changes. Attachment-only
 * selections are resolved on a coroutine into archive sources and staged as composer drafts. The
 * selection is then shrunk by the keys that were resolved. isResolvingDraftSelection stays true
 * for that whole coroutine and blocks a second run until it ends.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendSelectedAction(
    private val selectedMessages: List<MessageEntity>,
    private val selectedContainsOnlyAttachments: Boolean,
    private val scope: CoroutineScope,
    private val onSendMessages: (List<MessageEntity>) -> Unit,
    private val onDismiss: () -> Unit,
    private val scopedGalleryBitmapIndex: SqlChatGalleryBitmapOverlayIndex?,
    private val galleryItems: List<SqlChatGalleryItem>,
    private val selectedSourceKeys: MutableState<Set<String>>,
    private val isResolvingDraftSelection: MutableState<Boolean>,
    private val context: Context,
    private val composerAttachmentOwnerKey: String,
    private val showSendConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes every captured field through unchanged.
        sendSelected(
            selectedMessages = selectedMessages,
            selectedContainsOnlyAttachments = selectedContainsOnlyAttachments,
            scope = scope,
            onSendMessages = onSendMessages,
            onDismiss = onDismiss,
            scopedGalleryBitmapIndex = scopedGalleryBitmapIndex,
            galleryItems = galleryItems,
            selectedSourceKeys = selectedSourceKeys,
            isResolvingDraftSelection = isResolvingDraftSelection,
            context = context,
            composerAttachmentOwnerKey = composerAttachmentOwnerKey,
            showSendConfirm = showSendConfirm,
        )
    }
}

/**
 * Ends the confirm step, then sends. A selection of attachments only goes to the composer as
 * drafts under composerAttachmentOwnerKey (resolved in scope while isResolvingDraftSelection is
 * true); the staged items leave the selection and the sheet closes once nothing is left. Any
 * other selection is handed to onSendMessages and the sheet closes.
 */
private fun sendSelected(
    selectedMessages: List<MessageEntity>,
    selectedContainsOnlyAttachments: Boolean,
    scope: CoroutineScope,
    onSendMessages: (List<MessageEntity>) -> Unit,
    onDismiss: () -> Unit,
    scopedGalleryBitmapIndex: SqlChatGalleryBitmapOverlayIndex?,
    galleryItems: List<SqlChatGalleryItem>,
    selectedSourceKeys: MutableState<Set<String>>,
    isResolvingDraftSelection: MutableState<Boolean>,
    context: Context,
    composerAttachmentOwnerKey: String,
    showSendConfirm: MutableState<Boolean>,
) {
    // Cleared first, so the confirm closes on every path, including a call that returns early
    // below.
    showSendConfirm.value = false
    // Mixed or text selections skip resolution and are sent as they are.
    if (!selectedContainsOnlyAttachments) {
        onSendMessages(selectedMessages)
        selectedSourceKeys.value = emptySet()
        onDismiss()
        return
    }
    // A resolution is still running, so this tap does nothing beyond closing the confirm.
    if (isResolvingDraftSelection.value) return
    // Takes the keys as they are at tap time; later selection changes don't alter which items are
    // resolved.
    val keys = selectedSourceKeys.value
    // Uses the overlay index when there is one, otherwise matches on stableKey; an empty key set
    // yields no items.
    val items = scopedGalleryBitmapIndex?.selectedItems(galleryItems, keys)
        ?: galleryItems.filter { it.stableKey in keys }
    // Set before launch, so a second call in the same frame already hits the guard above.
    isResolvingDraftSelection.value = true
    scope.launch {
        try {
            // Resolves with the flag set to false, against the application context.
            val resolution = SendSelectedResolution(context)
            // Items that resolve to null are dropped here, and because only resolved keys are
            // removed later, they stay selected.
            val resolved = items.mapNotNull { resolution(it) }
            // Nothing resolved, so the selection and sheet are left as they are; finally still
            // clears the flag.
            if (resolved.isEmpty()) return@launch
            val staged = ChatComposerAttachmentDraftRuntime.stageArchiveSources(
                context = context,
                ownerKey = composerAttachmentOwnerKey,
                sources = resolved.map { it.second.source },
            )
            // If staging produced nothing, the selection is not touched.
            if (staged.isEmpty()) return@launch
            // Removes the keys of resolved items from the current selection; for example, keys {a,
            // b, c} with c unresolved leave {c} and keep the sheet open.
            selectedSourceKeys.value -= resolved.map { it.first.stableKey }.toSet()
            if (selectedSourceKeys.value.isEmpty()) onDismiss()
        } finally {
            // Runs on success, early return, exception or cancellation, so later taps are never
            // blocked.
            isResolvingDraftSelection.value = false
        }
    }
}
