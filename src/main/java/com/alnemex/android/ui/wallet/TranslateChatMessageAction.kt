package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

/**
 * selectedConversation and wallet may be null; they are forwarded unchanged to
 * translateChatMessage.
 */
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
