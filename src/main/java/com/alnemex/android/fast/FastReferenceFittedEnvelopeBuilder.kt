/*
 * Turns a candidate chat payload into a fast reference envelope. The payload must parse as media.
 * It is then encrypted for the recipient on the IO dispatcher, and the ciphertext hex is placed in
 * an envelope. The envelope uses the sender, receiver, route, creation time and message id fixed
 * in this builder. Every call encrypts its candidate anew.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.AlneMexChatPayload

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FastReferenceFittedEnvelopeBuilder(
    private val senderWallet: String,
    private val receiverWallet: String,
    private val routeAlias: String,
    private val recipientPublicKeyHex: String,
    private val createdAtMillis: Long,
    private val resolvedFastMessageId: String,
    private val useCase: FastReferenceSendUseCase,
) {
    suspend operator fun invoke(candidatePayload: String): FastMessageEnvelope {
        val parsed = AlneMexChatPayload.parse(candidatePayload)
        // Payloads that are not media are rejected before any encryption work is done.
        if (!parsed.isMedia) {
            throw IllegalArgumentException("Fast Reference erwartet einen Datei- oder Medien-Payload.")
        }

        // Encryption is moved to Dispatchers.IO so that it does not run on the caller's
        // dispatcher.
        val encrypted = withContext(Dispatchers.IO) {
            FastReferenceEncryptPayloadCall(
                useCase = useCase,
                recipientPublicKeyHex = recipientPublicKeyHex,
                candidatePayload = candidatePayload,
            ).invoke()
        }

        // The payload kind comes from the parsed payload. The recipient key travels alongside the
        // ciphertext.
        return FastReferenceEnvelopePlanner.referenceEnvelope(
            senderWallet,
            receiverWallet,
            routeAlias,
            FastReferencePayloadKind.fromParsedAttachment(parsed),
            encrypted.encryptedHex,
            recipientPublicKeyHex,
            createdAtMillis,
            null,
            resolvedFastMessageId,
        )
    }
}
