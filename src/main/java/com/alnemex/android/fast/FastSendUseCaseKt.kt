/*
 * Small helpers for fast sending. One is a success test that accepts only RemoteDurable, so
 * LocallyQueued counts as not usable. Another turns a zero or negative changed-row count into an
 * authority rejection. The last converts an envelope into a push wake request.
 */
package com.alnemex.android.fast

internal fun FastSendResult.isUsableSuccess(): Boolean {
    return this is FastSendResult.RemoteDurable
}

internal fun requireFastLocalStatusMutation(changed: Int, operation: String) {
    if (changed <= 0) {
        throw FastLocalAuthorityRejectedException(operation)
    }
}

internal fun FastMessageEnvelope.toWakeRequest(): FastPushWakeRequest {
    FastMessageEnvelopeGuards.requireFastOnly(toJson())
    FastCanonicalEnvelopeSizePolicy.requireWithinLimit(this)
    val inlineDelivery = deliveryKind == FastMessageDeliveryKind.Inline
    val canonicalEnvelope = toCanonicalJson()
    // Whitespace-only references count as absent. For example, an envelopeRef of "  " yields the
    // inline type with the canonical JSON embedded and no envelopeRef.
    val reference = envelopeRef?.trim()?.takeIf { it.isNotEmpty() }
    // Reference deliveries without a usable reference fall back to the inline form.
    return FastPushWakeRequest(
        type = if (inlineDelivery || reference == null) {
            "alnemex_fast_inline_v1"
        } else {
            "alnemex_fast_ref_v1"
        },
        fastMessageId = fastMessageId,
        fromWallet = fromWallet,
        toWallet = toWallet,
        routeAlias = routeAlias.orEmpty(),
        payloadKind = payloadKind,
        deliveryKind = deliveryKind.wireValue,
        createdAtMillis = createdAtMillis,
        envelopeRef = if (inlineDelivery || reference == null) null else reference,
        inlineEnvelope = if (inlineDelivery || reference == null) canonicalEnvelope else null,
        expiresAtMillis = expiresAtMillis ?: (createdAtMillis + defaultFastMessageTtlMillis),
        collapseKey = "fast:$toWallet:$fastMessageId",
        dedupeKey = fastMessageId
    )
}

/**
 * Seven days in milliseconds (604,800,000), added to createdAtMillis when the envelope carries no
 * expiry of its own.
 */
private const val defaultFastMessageTtlMillis = 7L * 24L * 60L * 60L * 1000L
