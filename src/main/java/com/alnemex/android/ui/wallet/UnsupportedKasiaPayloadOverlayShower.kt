/*
 * Wraps the coordinator's unsupported-payload overlay call as a (ConversationEntity) -> Unit, so a
 * caller passes only the conversation.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity

internal class UnsupportedKasiaPayloadOverlayShower(
    private val coordinator: AlneMexChatSyncCoordinator
) : (ConversationEntity) -> Unit {
    override fun invoke(conversation: ConversationEntity) {
        coordinator.showUnsupportedKasiaPayloadOverlay(conversation)
    }
}
