/*
 * Wraps the same coordinator check as a (ConversationEntity) -> Boolean function, true when the
 * coordinator blocks that conversation's payload.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity

private class UnsupportedKasiaPayloadCheckAlt(
    private val coordinator: AlneMexChatSyncCoordinator
) : (ConversationEntity) -> Boolean {
    override fun invoke(conversation: ConversationEntity): Boolean {
        return coordinator.blocksUnsupportedKasiaPayload(conversation)
    }
}
