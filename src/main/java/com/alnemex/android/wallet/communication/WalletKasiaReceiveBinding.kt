/*
 * Describes what a receive lookup expects: recipient, key id, sender, route alias, and whether a
 * key id is required. WalletKasiaReceiveBindingResolver reads these fields to pick one route from
 * a manifest.
 */
package com.alnemex.android.wallet.communication

data class WalletKasiaReceiveBinding(
    val expectedRecipientAddress: String?,
    val expectedKeyId: String?,
    val senderAddress: String?,
    val routeAlias: String?,
    val requiresKeyId: Boolean,
) {
    companion object {
        /**
         * No key id is set, so the resolver needs either a recipient or both a sender and an
         * alias.
         */
        fun contextual(
            expectedRecipientAddress: String?,
            senderAddress: String?,
            routeAlias: String?,
        ): WalletKasiaReceiveBinding = WalletKasiaReceiveBinding(
            expectedRecipientAddress = expectedRecipientAddress,
            expectedKeyId = null,
            senderAddress = senderAddress,
            routeAlias = routeAlias,
            requiresKeyId = false,
        )

        /**
         * The resolver rejects this binding unless the key id and the sender are both non-blank.
         */
        fun fast(
            expectedRecipientAddress: String?,
            expectedKeyId: String?,
            senderAddress: String?,
            routeAlias: String?,
        ): WalletKasiaReceiveBinding = WalletKasiaReceiveBinding(
            expectedRecipientAddress = expectedRecipientAddress,
            expectedKeyId = expectedKeyId,
            senderAddress = senderAddress,
            routeAlias = routeAlias,
            requiresKeyId = true,
        )

        /**
         * Yields the same values as contextual.
         */
        fun fastControl(
            expectedRecipientAddress: String?,
            senderAddress: String?,
            routeAlias: String?,
        ): WalletKasiaReceiveBinding = WalletKasiaReceiveBinding(
            expectedRecipientAddress = expectedRecipientAddress,
            expectedKeyId = null,
            senderAddress = senderAddress,
            routeAlias = routeAlias,
            requiresKeyId = false,
        )
    }
}
