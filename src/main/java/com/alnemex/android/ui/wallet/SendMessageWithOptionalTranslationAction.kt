/*
 * Bundles the composer's conversation, wallet, draft and callbacks into a callable send action
 * that takes the route mode. Each call either sends at once through onSendMessage or starts a
 * coroutine that translates the trimmed draft and writes the translation back through
 * onMessageDraftChange. It then either sends or stores the text as a reviewed draft for the
 * conversation. That stored draft lets a later call recognise the unchanged text and send it
 * without translating again.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.wallet.WalletSummary
import com.alnemex.android.i18n.localizedUiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every input is a val fixed at construction, so an instance works with the draft and reviewed
 * state as they were when it was created.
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

/**
 * Sends the draft as it is when no outgoing translation applies. Otherwise the draft is first
 * replaced by its translation; a translation marked for review waits in the composer, and the
 * next send of that unchanged text goes out. A failed translation sends nothing and shows why.
 */
private fun sendMessageWithOptionalTranslation(
    selectedConversation: ConversationEntity?,
    wallet: WalletSummary?,
    messageDraft: String,
    onSendMessage: (FastSendRouteMode) -> Unit,
    reviewedOutgoingTranslationDraft: ReviewedOutgoingTranslationDraft?,
    onReviewedOutgoingTranslationDraftChange: (ReviewedOutgoingTranslationDraft?) -> Unit,
    chatTranslationController: ChatTranslationController,
    scope: CoroutineScope,
    outgoingTranslationStatus: MutableState<String?>,
    onMessageDraftChange: (String) -> Unit,
    mode: FastSendRouteMode,
) {
    val conversation = selectedConversation
    val activeWallet = wallet
    val draft = messageDraft.trim()
    // A stored review counts only for the same conversation and when the trimmed translation
    // equals the trimmed draft. For example, a stored "Hola " matches a draft of " Hola", while
    // editing the text breaks the match and the draft is translated again.
    val reviewed = reviewedOutgoingTranslationDraft
        ?.takeIf { it.conversationId == conversation?.id && it.translatedText.trim() == draft }
    if (conversation == null || activeWallet == null || draft.isEmpty() || reviewed != null ||
        chatTranslationController.shouldBypassTranslation(draft) ||
        !chatTranslationController.shouldTranslateOutgoing(conversation, activeWallet)
    ) {
        // Any stored reviewed draft is cleared on a direct send, whether it matched or not, so it
        // cannot apply to a later message.
        if (reviewedOutgoingTranslationDraft != null) onReviewedOutgoingTranslationDraftChange(null)
        onSendMessage(mode)
        return
    }
    scope.launch {
        // The status is cleared before each attempt; on failure it receives a localized error, the
        // draft stays unchanged and nothing is sent.
        outgoingTranslationStatus.value = null
        val translation = runCatching {
            chatTranslationController.prepareOutgoingTranslation(conversation, draft, activeWallet)
        }.onFailure {
            outgoingTranslationStatus.value = it.localizedUiError("Uebersetzung fehlgeschlagen.")
        }.getOrNull() ?: return@launch
        // The draft is replaced before the review check, so in both branches the composer holds
        // the translated text.
        onMessageDraftChange(translation.translatedText)
        if (translation.reviewBeforeSending) {
            // Nothing is sent here; the next call finds this entry in the check above and sends
            // the unchanged translation directly.
            onReviewedOutgoingTranslationDraftChange(
                ReviewedOutgoingTranslationDraft(conversation.id, translation.translatedText)
            )
        } else {
            onSendMessage(mode)
        }
    }
}
