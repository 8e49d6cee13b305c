/*
 * Encrypts the payment JSON into payment wire hex for the recipient key, running the work on the
 * IO dispatcher.
 */
package com.alnemex.android.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class TransportPayloadHexLambda(
    private val recipientPublicKeyHex: String,
    private val paymentJson: String,
) : suspend () -> String {
    override suspend fun invoke(): String =
        withContext(Dispatchers.IO) {
            encryptPaymentWireHex(recipientPublicKeyHex, paymentJson)
        }
}
