package com.alnemex.android.wallet.identity

internal object WalletIdentityDirectChatRoutingPolicy {
    /**
     * Recipient rotation is allowed only on standard direct-chat user messages;
     * every other payload class is rejected.
     */
    fun allowsRecipientRotation(payloadClass: WalletIdentityDirectChatPayloadClass): Boolean {
        // An exact equality check means any newly added payload class is rejected until it is
        // named here.
        return payloadClass == WalletIdentityDirectChatPayloadClass.UserMessage
    }

    /** Outbound recipient rotation is not allowed for any payload class. */
    fun allowsOutboundRecipientRotation(
        payloadClass: WalletIdentityDirectChatPayloadClass,
    ): Boolean = false
}
