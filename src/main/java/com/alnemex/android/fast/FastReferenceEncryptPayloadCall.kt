/*
 * Wraps the use case's payload encryption for one recipient key and one candidate payload as a
 * single suspending call.
 */
package com.alnemex.android.fast

import com.alnemex.android.core.NativeKasiaEncryptedMessage

internal class FastReferenceEncryptPayloadCall(
    private val useCase: FastReferenceSendUseCase,
    private val recipientPublicKeyHex: String,
    private val candidatePayload: String,
) {
    suspend operator fun invoke(): NativeKasiaEncryptedMessage =
        useCase.encryptPayload(recipientPublicKeyHex, candidatePayload)
}
