/*
 * Saves to contact preferences that handshakes with this peer use the kasia route under
 * routingAlias. The reason tells a response apart from a first handshake, and nothing is saved
 * when there is no store.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity

internal class HandshakeRouteRecorder(
    private val chatSendUseCase: ChatSendUseCase,
    private val entity: ConversationEntity,
    private val isResponse: Boolean,
    private val routingAlias: String,
) {
    suspend operator fun invoke() {
        chatSendUseCase.contactPreferencesStore?.rememberRouteDecision(
            address = entity.peerAddress,
            payloadClass = "handshake",
            route = "kasia",
            reason = if (isResponse) "handshake_response" else "handshake",
            alias = routingAlias,
        )
    }
}
