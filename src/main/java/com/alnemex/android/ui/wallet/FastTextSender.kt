/*
 * Binds the fast-text use case so callers send inline text to a conversation with one suspending
 * call.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.fast.FastTextSendUseCase

private class FastTextSender(
    private val fastTextSendUseCase: FastTextSendUseCase
) {
    suspend operator fun invoke(
        conversation: ConversationEntity,
        text: String
    ) {
        fastTextSendUseCase.sendInlineText(conversation, text)
    }
}
