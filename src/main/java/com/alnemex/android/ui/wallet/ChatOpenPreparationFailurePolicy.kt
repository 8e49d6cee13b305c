/*
 * Turns a failure while preparing a chat to open into a fallback to show, or into null when the
 * request is stale.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import java.util.concurrent.CancellationException

internal object ChatOpenPreparationFailurePolicy {
    fun resolve(
        throwable: Throwable,
        requestGeneration: Long,
        currentGeneration: Long,
        messageLoadResult: ChatOpenMessageLoadResult,
        previouslyPreparedMessages: List<MessageEntity>,
        jumpToMessageId: Long?,
    ): ChatOpenPreparationFallback? {
        // Cancellation and throwables that are not Exceptions, such as Errors, propagate
        // unchanged.
        when (throwable) {
            is CancellationException -> throw throwable
            !is Exception -> throw throwable
        }
        // For example, request 3 against current generation 4 means a newer open has superseded
        // it, so no fallback is returned.
        if (requestGeneration != currentGeneration) return null
        return ChatOpenPreparationFallback(
            messages = if (messageLoadResult.messagesLoadedSuccessfully) {
                messageLoadResult.messages
            } else {
                previouslyPreparedMessages
            },
            jumpToMessageId = jumpToMessageId,
        )
    }
}
