package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alnemex.android.db.MessageEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles everything sendSelected needs so the send step can be passed around as a plain () ->
 * Unit. The MutableState fields are shared holders, so any writes made through them reach the
 * caller's state.
 */
private class SendSelectedAction(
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
    /**
     * Every call forwards the same captured values unchanged.
     */
    override fun invoke() {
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
