package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity

private fun ChatSendUseCase.rememberPaymentRoute(durableConversation: ConversationEntity) {
    // Skipped when there is no preferences store; the peer's current preferred compatible alias is
    // kept as the selected alias.
    contactPreferencesStore?.rememberRouteDecision(
        peerAddress = durableConversation.peerAddress,
        endpoint = "payment",
        encoding = "kasia",
        transport = "payment_wire_compat",
        selectedAlias = contactPreferencesStore?.load(durableConversation.peerAddress)?.preferredCompatibleOutgoingAlias
    )
}
