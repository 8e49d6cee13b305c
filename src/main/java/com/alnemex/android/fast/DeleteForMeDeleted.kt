/*
 * Deletes the row only if its conversation, normalized peer address, direction, sender and
 * receiver still match the expected row. It returns 0 when the row or conversation is missing, -1
 * on any mismatch, and otherwise the delete count.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity
import java.util.Locale

internal suspend fun FastMessageRepository.deleteForMeDeleted(
    key: String,
    expectedFastMessage: FastMessageEntity,
    stablePeerAddress: String,
): Int {
    val current = database.fastMessageDao().getByFastMessageId(key)
        ?: return 0
    val currentConversation = database.conversationDao().get(current.conversationId)
        ?: return 0
    return if (
        current.conversationId != expectedFastMessage.conversationId ||
        currentConversation.peerAddress.trim().lowercase(Locale.US) != stablePeerAddress ||
        current.direction != expectedFastMessage.direction ||
        current.senderAddress != expectedFastMessage.senderAddress ||
        current.receiverAddress != expectedFastMessage.receiverAddress
    ) {
        -1
    } else {
        // deleteForMeFinalized clears finalization state only when this count is positive.
        database.fastMessageDao().deleteByFastMessageId(key)
    }
}
