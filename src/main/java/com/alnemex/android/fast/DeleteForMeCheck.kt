/*
 * Checks that a message and its conversation still match the caller's expected snapshots, then
 * captures the current direct-chat authority and runs the delete handoff inside this message's
 * handoff operation. It returns 0 when the row or conversation is missing or no longer matches, -1
 * when no authority can be captured, and otherwise the handoff's result.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.FastMessageEntity
import java.util.Locale

internal suspend fun FastMessageRepository.deleteForMeCheck(
    key: String,
    expectedFastMessage: FastMessageEntity,
    expectedConversation: ConversationEntity,
    stablePeerAddress: String,
): Int {
    val current = database.fastMessageDao().getByFastMessageId(key)
        ?: return 0
    val currentConversation = database.conversationDao().get(current.conversationId)
        ?: return 0
    // Only the stored peer address is trimmed and lowercased, so stablePeerAddress must arrive
    // already in that form or every check fails.
    if (
        current.conversationId != expectedFastMessage.conversationId ||
        currentConversation.id != expectedConversation.id ||
        currentConversation.peerAddress.trim().lowercase(Locale.US) != stablePeerAddress
    ) {
        return 0
    }
    val expectedAuthority = directChatAuthority.captureCurrent(database)
        ?: return -1
    val finalizationAuthority = expectedAuthority.toFastLocalFinalizationAuthority()

    // Row removal and finalization-state cleanup run together in one handoff operation
    // for this message.
    return FastLocalFinalizationRuntime.withHandoffOperation(finalizationAuthority, key) {
        deleteForMeHandoff(
            key,
            finalizationAuthority,
            current,
            expectedAuthority,
            stablePeerAddress,
        )
    }
}
