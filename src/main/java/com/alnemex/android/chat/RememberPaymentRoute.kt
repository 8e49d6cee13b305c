/*
 * Records that payments to this peer take the kasia route for payment wire compatibility.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ConversationEntity

internal fun ChatSendUseCase.rememberPaymentRoute(durableConversation: ConversationEntity) {
    // Does nothing when no preferences store is set. The contact's preferred compatible outgoing
    // alias is kept, and it is null when no preference is stored.
    contactPreferencesStore?.rememberRouteDecision(
        address = durableConversation.peerAddress,
        payloadClass = "payment",
        route = "kasia",
        reason = "payment_wire_compat",
        alias = contactPreferencesStore?.load(durableConversation.peerAddress)?.preferredCompatibleOutgoingAlias
    )
}
