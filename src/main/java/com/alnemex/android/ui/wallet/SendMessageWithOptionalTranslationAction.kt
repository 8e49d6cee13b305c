package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

/**
 * messageDraft is a String captured at construction, so invoke sends the draft as it was then, not
 * any later edit. Build a new instance whenever the draft or conversation changes.
 */
internal class SendMessageWithOptionalTranslationAction(
    private val selectedConversation: ConversationEntity?,
    private val wallet: WalletSummary?,
    private val messageDraft: String,
    private val onSendMessage: (FastSendRouteMode) -> Unit,
    private val reviewedOutgoingTranslationDraft: ReviewedOutgoingTranslationDraft?,
    private val onReviewedOutgoingTranslationDraftChange: (ReviewedOutgoingTranslationDraft?) -> Unit,
    private val chatTranslationController: ChatTranslationController,
    private val scope: CoroutineScope,
    private val outgoingTranslationStatus: MutableState<String?>,
    private val onMessageDraftChange: (String) -> Unit,
) {
    /**
     * mode is passed through as given. Translation and the draft callbacks are handled by
     * sendMessageWithOptionalTranslation.
     */
    public operator fun invoke(mode: FastSendRouteMode) {
        sendMessageWithOptionalTranslation(
            selectedConversation = selectedConversation,
            wallet = wallet,
            messageDraft = messageDraft,
            onSendMessage = onSendMessage,
            reviewedOutgoingTranslationDraft = reviewedOutgoingTranslationDraft,
            onReviewedOutgoingTranslationDraftChange = onReviewedOutgoingTranslationDraftChange,
            chatTranslationController = chatTranslationController,
            scope = scope,
            outgoingTranslationStatus = outgoingTranslationStatus,
            onMessageDraftChange = onMessageDraftChange,
            mode = mode,
        )
    }
}
