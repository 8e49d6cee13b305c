/*
 * Passes a prepared payment request to a chat send callback only when its stored chat payload
 * equals the request's canonical signed JSON. The validating path also requires an independent
 * validator to accept the same request.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.wallet.PreparedPaymentRequestV2
import com.alnemex.android.wallet.ValidatedPaymentRequestV2

internal object WalletV2PaymentRequestChatSendPolicy {
    fun canonicalPayload(prepared: PreparedPaymentRequestV2): String {
        val canonical = prepared.request.canonicalSignedJson()
        // Throws IllegalArgumentException on mismatch: enqueueCanonical lets it propagate, while
        // the validating path turns it into false.
        require(prepared.chatPayload == canonical) { "Prepared Payment Request payload is not canonical." }
        return prepared.chatPayload
    }

    suspend fun enqueueCanonical(
        prepared: PreparedPaymentRequestV2,
        conversation: ConversationEntity,
        enqueueAndBroadcast: suspend (ConversationEntity, String) -> Unit
    ) {
        enqueueAndBroadcast(conversation, canonicalPayload(prepared))
    }

    suspend fun validateAndEnqueueCanonical(
        prepared: PreparedPaymentRequestV2,
        conversation: ConversationEntity,
        validate: (PreparedPaymentRequestV2) -> ValidatedPaymentRequestV2?,
        enqueueAndBroadcast: suspend (ConversationEntity, String) -> Unit
    ): Boolean {
        val validated = validate(prepared) ?: return false
        // Rejects a validator result describing a different request, then checks the payload again
        // against the validated copy's JSON.
        if (validated.request != prepared.request) return false
        val payload = runCatching { canonicalPayload(prepared) }.getOrElse { return false }
        if (payload != validated.request.canonicalSignedJson()) return false
        enqueueAndBroadcast(conversation, payload)
        return true
    }
}
