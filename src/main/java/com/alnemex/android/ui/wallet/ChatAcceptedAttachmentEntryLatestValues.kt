/*
 * Keeps the latest attachment-entry values as plain mutable fields, and each setter replaces its
 * field whole. freeze copies the current set into a ChatAcceptedAttachmentEntrySnapshot. The
 * setters and freeze have no synchronization of their own.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.wallet.WalletSummary

internal class ChatAcceptedAttachmentEntryLatestValues {
    private var selectedWallet: WalletSummary? = null
    private var selectedConversation: ConversationEntity? = null
    private var selectedReplyTarget: MessageEntity? = null
    private var selectedReplyAttachmentState: AttachmentBubbleState? = null
    private var messageDraft: String = ""
    /**
     * Until the UI sets it, every conversation counts as not using the Kasia-compatible route.
     */
    private var usesKasiaCompatibleRoute: (ConversationEntity) -> Boolean = { false }
    /**
     * These callbacks do nothing by default, so any event raised before the UI registers a
     * callback is dropped.
     */
    private var onUnsupportedKasiaPayload: (ConversationEntity) -> Unit = {}
    private var onError: (String) -> Unit = {}
    private var onCloseAttachmentActions: () -> Unit = {}
    private var onAttachmentDraftStaged: () -> Unit = {}
    private var onAttachmentDraftDispatched: (ChatComposerConsumedMainDraft) -> Unit = {}

    fun setSelectedWallet(value: WalletSummary?) { selectedWallet = value }
    fun setSelectedConversation(value: ConversationEntity?) { selectedConversation = value }
    fun setSelectedReplyTarget(value: MessageEntity?) { selectedReplyTarget = value }
    fun setSelectedReplyAttachmentState(value: AttachmentBubbleState?) { selectedReplyAttachmentState = value }
    fun setMessageDraft(value: String) { messageDraft = value }
    fun setUsesKasiaCompatibleRoute(value: (ConversationEntity) -> Boolean) {
        usesKasiaCompatibleRoute = value
    }
    fun setOnUnsupportedKasiaPayload(value: (ConversationEntity) -> Unit) {
        onUnsupportedKasiaPayload = value
    }
    fun setOnError(value: (String) -> Unit) { onError = value }
    fun setOnCloseAttachmentActions(value: () -> Unit) {
        onCloseAttachmentActions = value
    }
    fun setOnAttachmentDraftStaged(value: () -> Unit) {
        onAttachmentDraftStaged = value
    }
    fun setOnAttachmentDraftDispatched(value: (ChatComposerConsumedMainDraft) -> Unit) {
        onAttachmentDraftDispatched = value
    }

    /**
     * Passes the current references. Setter calls made after this replace only this holder's
     * fields, so an earlier snapshot keeps the values it was built with.
     */
    fun freeze(): ChatAcceptedAttachmentEntrySnapshot = ChatAcceptedAttachmentEntrySnapshot(
        selectedWallet = selectedWallet,
        selectedConversation = selectedConversation,
        selectedReplyTarget = selectedReplyTarget,
        selectedReplyAttachmentState = selectedReplyAttachmentState,
        messageDraft = messageDraft,
        usesKasiaCompatibleRoute = usesKasiaCompatibleRoute,
        onUnsupportedKasiaPayload = onUnsupportedKasiaPayload,
        onError = onError,
        onCloseAttachmentActions = onCloseAttachmentActions,
        onAttachmentDraftStaged = onAttachmentDraftStaged,
        onAttachmentDraftDispatched = onAttachmentDraftDispatched
    )
}
