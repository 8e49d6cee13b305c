/*
 * Deletes one chat message for the local user only, as a coroutine body, and picks the store by
 * whether the message belongs to the fast timeline.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.fast.FastMessageRepository
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

internal class DeleteMessageForMeFromChat(
    private val message: MessageEntity,
    private val fastMessageRepository: FastMessageRepository,
    private val messageRepository: MessageRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        if (message.isFastTimelineMessage()) {
            // Fast-timeline rows are keyed by a trimmed, lowercased transaction id, so " AB12 "
            // becomes "ab12"; a null or blank id skips deletion.
            val txId = message.txId?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() } ?: return
            fastMessageRepository.deleteForMe(txId)
        } else {
            messageRepository.deleteForMe(message.id)
        }
    }
}
