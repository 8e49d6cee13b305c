/*
 * Pairs the messages loaded for opening a chat with whether that load succeeded, which the failure
 * policy checks before trusting the list.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

internal data class ChatOpenMessageLoadResult(
    val messages: List<MessageEntity>,
    val messagesLoadedSuccessfully: Boolean,
) {
    companion object {
        /**
         * Success, so the list is trusted even when it is empty.
         */
        fun loaded(messages: List<MessageEntity>): ChatOpenMessageLoadResult =
            ChatOpenMessageLoadResult(
                messages = messages,
                messagesLoadedSuccessfully = true,
            )

        /**
         * Failure; the failure policy ignores these messages and uses the previously prepared
         * ones.
         */
        fun unavailable(
            fallbackMessages: List<MessageEntity> = emptyList(),
        ): ChatOpenMessageLoadResult =
            ChatOpenMessageLoadResult(
                messages = fallbackMessages,
                messagesLoadedSuccessfully = false,
            )
    }
}
