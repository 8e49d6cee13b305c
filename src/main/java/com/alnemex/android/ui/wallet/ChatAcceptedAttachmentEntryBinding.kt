/*
 * Gives the UI one place to push the current wallet, conversation, reply target, draft and
 * callbacks. All of them are stored in a single latest-values holder, which is shared with the
 * attachment UI handler. The handler and the camera-return callback read that holder when they
 * run, so they see whatever was set last, not values captured at construction.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.wallet.WalletSummary

internal class ChatAcceptedAttachmentEntryBinding(
    context: Context,
    coordinator: ChatAcceptedAttachmentCoordinator
) {
    private val latestValues = ChatAcceptedAttachmentEntryLatestValues()

    internal val handler = ChatAcceptedAttachmentUiHandler(
        context = context.applicationContext,
        coordinator = coordinator,
        latestValues = latestValues
    )

    /**
     * Freezes when the camera returns, so the route is restored with the wallet selected at that
     * moment, which may differ from the one selected when the capture began.
     */
    internal val onCameraCaptureReturned: (ChatCameraCaptureTarget) -> Unit = { target ->
        ChatCameraReturnRouteRegistry.restore(target, latestValues.freeze().selectedWallet)
    }

    fun setSelectedWallet(value: WalletSummary?) = latestValues.setSelectedWallet(value)
    fun setSelectedConversation(value: ConversationEntity?) = latestValues.setSelectedConversation(value)
    fun setSelectedReplyTarget(value: MessageEntity?) = latestValues.setSelectedReplyTarget(value)
    fun setSelectedReplyAttachmentState(value: AttachmentBubbleState?) =
        latestValues.setSelectedReplyAttachmentState(value)

    fun setMessageDraft(value: String) = latestValues.setMessageDraft(value)
    fun setUsesKasiaCompatibleRoute(value: (ConversationEntity) -> Boolean) =
        latestValues.setUsesKasiaCompatibleRoute(value)

    fun setOnUnsupportedKasiaPayload(value: (ConversationEntity) -> Unit) =
        latestValues.setOnUnsupportedKasiaPayload(value)
    fun setOnError(value: (String) -> Unit) = latestValues.setOnError(value)
    fun setOnCloseAttachmentActions(value: () -> Unit) = latestValues.setOnCloseAttachmentActions(value)
    fun setOnAttachmentDraftStaged(value: () -> Unit) = latestValues.setOnAttachmentDraftStaged(value)
    fun setOnAttachmentDraftDispatched(value: (ChatComposerConsumedMainDraft) -> Unit) =
        latestValues.setOnAttachmentDraftDispatched(value)

    /**
     * Gives one consistent set of the current values to code that must act on all of them
     * together.
     */
    internal fun freeze(): ChatAcceptedAttachmentEntrySnapshot = latestValues.freeze()
}
