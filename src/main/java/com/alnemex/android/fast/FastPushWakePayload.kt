/*
 * Turns the string map of a push message into a typed wake payload, or returns null when the type
 * is not one of three accepted values or when the message id, sender wallet or recipient wallet is
 * absent or blank. Public fields hold trimmed values with defaults filled in. The raw fields keep
 * the map's strings as received and default to the public values when the class is built directly.
 * createdAtMillis falls back to the current clock, and hasExplicitCreatedAtMillis records whether
 * it did.
 */
package com.alnemex.android.fast

import java.util.Locale

/**
 * The raw fields for payloadKind and deliveryKind are nullable while their public fields are not,
 * because the map key may be absent and the public value is then a default.
 */
data class FastPushWakePayload(
    val type: String,
    val fastMessageId: String,
    val fromWallet: String,
    val toWallet: String,
    val routeAlias: String?,
    val payloadKind: String,
    val transportMode: String?,
    val deliveryKind: String,
    val receiptState: String?,
    val createdAtMillis: Long,
    val expiresAtMillis: Long?,
    val envelopeRef: String?,
    val inlineEnvelope: String?,
    val inlineEnvelopeDeferred: Boolean,
    internal val rawType: String = type,
    internal val rawFastMessageId: String = fastMessageId,
    internal val rawFromWallet: String = fromWallet,
    internal val rawToWallet: String = toWallet,
    internal val rawRouteAlias: String? = routeAlias,
    internal val rawPayloadKind: String? = payloadKind,
    internal val rawTransportMode: String? = transportMode,
    internal val rawDeliveryKind: String? = deliveryKind,
    internal val hasExplicitCreatedAtMillis: Boolean = true
) {
    companion object {
        /**
         * Checks the type first, then the three required ids, so any failure returns null without
         * throwing.
         */
        fun fromData(data: Map<String, String>): FastPushWakePayload? {
            val rawType = data["type"] ?: return null
            // A missing key and a value of only spaces both return null here.
            val type = rawType.trim().takeIf { it.isNotEmpty() } ?: return null
            // Locale.US keeps lowercasing the same under every device locale, so
            // "ALNEMEX_FAST_REF_V1 " always matches "alnemex_fast_ref_v1".
            val normalizedType = type.lowercase(Locale.US)
            // Matching runs on the lowercased type, so "Alnemex_Fast_Ref_V1" is accepted and
            // stored as "alnemex_fast_ref_v1".
            if (normalizedType !in setOf(
                    "alnemex_fast_inline_v1",
                    "alnemex_fast_ref_v1",
                    "alnemex_fast_receipt_v1"
                )
            ) {
                return null
            }
            val rawFastMessageId = data["fast_message_id"] ?: return null
            val rawFromWallet = data["from_wallet"] ?: return null
            val rawToWallet = data["to_wallet"] ?: return null
            val rawRouteAlias = data["route_alias"]
            val rawPayloadKind = data["payload_kind"]
            val rawTransportMode = data["transport_mode"]
            val rawDeliveryKind = data["delivery_kind"]
            val rawCreatedAtMillis = data["created_at_millis"]
            // A non-numeric value such as "12a" gives null, the same as a missing key, which later
            // selects the clock fallback.
            val createdAtMillis = rawCreatedAtMillis?.trim()?.takeIf { it.isNotEmpty() }?.toLongOrNull()
            val messageId = rawFastMessageId.trim().takeIf { it.isNotEmpty() } ?: return null
            val from = rawFromWallet.trim().takeIf { it.isNotEmpty() } ?: return null
            val to = rawToWallet.trim().takeIf { it.isNotEmpty() } ?: return null
            return FastPushWakePayload(
                type = normalizedType,
                fastMessageId = messageId,
                fromWallet = from,
                toWallet = to,
                routeAlias = rawRouteAlias?.trim()?.takeIf { it.isNotEmpty() },
                payloadKind = rawPayloadKind?.trim()?.takeIf { it.isNotEmpty() } ?: "unknown",
                transportMode = rawTransportMode?.trim()?.takeIf { it.isNotEmpty() },
                deliveryKind = rawDeliveryKind?.trim()?.takeIf { it.isNotEmpty() } ?: when (normalizedType) {
                    "alnemex_fast_inline_v1" -> "inline"
                    "alnemex_fast_receipt_v1" -> "receipt"
                    else -> "reference"
                },
                receiptState = data.clean("receipt_state"),
                createdAtMillis = createdAtMillis ?: System.currentTimeMillis(),
                expiresAtMillis = data.clean("expires_at_millis")?.toLongOrNull(),
                envelopeRef = data.clean("envelope_ref"),
                inlineEnvelope = data.clean("inline_envelope"),
                inlineEnvelopeDeferred = data.clean("inline_envelope_deferred")
                    ?.lowercase(Locale.US)
                    ?.let { value -> value == "1" || value == "true" || value == "yes" }
                    ?: false,
                rawType = rawType,
                rawFastMessageId = rawFastMessageId,
                rawFromWallet = rawFromWallet,
                rawToWallet = rawToWallet,
                rawRouteAlias = rawRouteAlias,
                rawPayloadKind = rawPayloadKind,
                rawTransportMode = rawTransportMode,
                rawDeliveryKind = rawDeliveryKind,
                hasExplicitCreatedAtMillis = createdAtMillis != null
            )
        }

        /**
         * Trims the value and maps both an absent key and a blank value to null.
         */
        private fun Map<String, String>.clean(key: String): String? =
            this[key]?.trim()?.takeIf { it.isNotEmpty() }
    }
}
