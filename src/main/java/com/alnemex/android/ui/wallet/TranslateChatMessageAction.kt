/*
 * Bundles the translation controller, scope, open conversation and wallet into a callable that
 * translates one chat message. The call returns at once when no conversation is open, the message
 * belongs to another conversation or no wallet is present. Otherwise the controller's
 * translateMessage runs in a coroutine on the given scope.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TranslateChatMessageAction(
    private val chatTranslationController: ChatTranslationController,
    private val scope: CoroutineScope,
    private val selectedConversation: ConversationEntity?,
    private val wallet: WalletSummary?,
) {
    public operator fun invoke(message: MessageEntity) {
        translateChatMessage(
            chatTranslationController = chatTranslationController,
            scope = scope,
            selectedConversation = selectedConversation,
            wallet = wallet,
            message = message,
        )
    }
}

/** Translates one message of the open conversation; a message from another conversation is dropped. */
private fun translateChatMessage(
    chatTranslationController: ChatTranslationController,
    scope: CoroutineScope,
    selectedConversation: ConversationEntity?,
    wallet: WalletSummary?,
    message: MessageEntity,
) {
    val conversation = selectedConversation?.takeIf { it.id == message.conversationId } ?: return
    val activeWallet = wallet ?: return
    scope.launch {
        // Any exception, cancellation included, is caught and dropped, so a failed translation
        // reports nothing through this path.
        runCatching { chatTranslationController.translateMessage(conversation, message, activeWallet) }
    }
}
