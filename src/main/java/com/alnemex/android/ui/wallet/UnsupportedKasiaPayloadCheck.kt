/*
 * Exposes the coordinator's unsupported-Kasia-payload check as a conversation predicate and
 * returns its answer unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity

private class UnsupportedKasiaPayloadCheck(
    private val coordinator: AlneMexChatSyncCoordinator
) : (ConversationEntity) -> Boolean {
    override fun invoke(conversation: ConversationEntity): Boolean {
        return coordinator.blocksUnsupportedKasiaPayload(conversation)
    }
}
