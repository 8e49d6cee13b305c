/*
 * Encrypts payment JSON for a recipient through the native core and returns it as payment wire
 * hex.
 */
package com.alnemex.android.chat

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.protocol.KasiaPayload

internal fun encryptPaymentWireHex(recipientPublicKey: String, paymentJson: String): String {
    val encrypted = NativeAlneMexCore.encryptKasiaUtf8(recipientPublicKey, paymentJson)
    return KasiaPayload.paymentWireHex(encrypted.encryptedHex)
}
