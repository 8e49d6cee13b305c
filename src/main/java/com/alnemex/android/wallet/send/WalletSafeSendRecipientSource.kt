/*
 * Describes where a send recipient comes from: a raw address with its transport, or a signed
 * payment request.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.wallet.PaymentRequestV2

sealed interface WalletSafeSendRecipientSource {
    data class DirectAddress(
        val rawValue: String,
        val transport: WalletSafeSendTransport,
    ) : WalletSafeSendRecipientSource

    /**
     * The request is paired with the identity address and public key it is expected to come from.
     */
    data class SignedPaymentRequest(
        val request: PaymentRequestV2,
        val expectedIdentityAddress: String,
        val expectedIdentityPublicKeyHex: String,
        val transport: WalletSafeSendTransport,
    ) : WalletSafeSendRecipientSource
}
