/*
 * Reloads the stored envelope of an outbound message this handoff owns. It returns null unless the
 * envelope parses and its id and delivery kind match.
 */
package com.alnemex.android.fast

import org.json.JSONObject

internal suspend fun FastMessageRepository.loadAwaitingTransportEnvelopeLocal(
        handoff: FastLocalFinalizationHandoff
    ): FastMessageEnvelope? {
        val current =
            database.fastMessageDao().getByFastMessageId(handoff.fastMessageId)
                ?: return null
        if (!current.isOutboundOwnedBy(handoff)) return null
        val envelope =
            runCatching { FastMessageEnvelope.fromJson(JSONObject(current.encryptedEnvelope)) }
                .getOrNull()
                ?: return null
        // Only the envelope's id is normalized; the handoff id is compared as given.
        if (envelope.fastMessageId.normalizedAuthorityMessageId() != handoff.fastMessageId) return null
        val deliveryMatch =
            (envelope.deliveryKind == FastMessageDeliveryKind.Reference) == handoff.referenceAttachment
        if (!deliveryMatch) return null
        return envelope
    }
