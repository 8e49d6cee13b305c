/*
 * Models a Fast message envelope and converts it to and from JSON. create fills in a random id and
 * the current time, then passes the new envelope's JSON to
 * FastMessageEnvelopeGuards.requireFastOnly before returning it. fromJson runs the same guard on
 * incoming JSON before parsing any field. toCanonicalJson sorts keys at every nesting level, so
 * the same envelope always gives the same string. Small helpers at the end trim optional strings,
 * so blank values count as absent.
 */
package com.alnemex.android.fast

import java.util.UUID
import org.json.JSONObject

data class FastMessageEnvelope(
    val fastMessageId: String,
    val fromWallet: String,
    val toWallet: String,
    val routeAlias: String?,
    val payloadKind: String,
    val deliveryKind: FastMessageDeliveryKind,
    val createdAtMillis: Long,
    val expiresAtMillis: Long?,
    val encrypted: FastEncryptedEnvelope,
    val envelopeRef: String? = null,
    val senderProof: FastSenderProof? = null
) {
    /**
     * The type and transport_mode are always the fixed values "alnemex_fast_message_v1" and
     * "fast". Optional fields are written only when present.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("type", "alnemex_fast_message_v1")
            .put("fast_message_id", fastMessageId)
            .put("from_wallet", fromWallet)
            .put("to_wallet", toWallet)
            .put("transport_mode", "fast")
            .put("payload_kind", payloadKind)
            .put("delivery_kind", deliveryKind.wireValue)
            .put("created_at_millis", createdAtMillis)
            .put("encrypted", encrypted.toJson())
            .apply {
                // Optional strings are trimmed before being written, so " r1 " is sent as "r1",
                // and a blank alias is left out rather than sent as "".
                routeAlias.cleanOrNull()?.let { put("route_alias", it) }
                expiresAtMillis?.let { put("expires_at_millis", it) }
                envelopeRef.cleanOrNull()?.let { put("envelope_ref", it) }
                senderProof?.let { put("sender_proof", it.toJson()) }
            }

    /**
     * Equal field values give identical text here, which plain toJson().toString() does not
     * promise, since JSONObject key order is not fixed.
     */
    fun toCanonicalJson(): String = canonicalFastJson(toJson())

    companion object {
        // The id defaults to "fast_" plus a random UUID, creation time defaults to now, and the
        // expiry defaults to none.
        fun create(
            fromWallet: String,
            toWallet: String,
            payloadKind: String,
            deliveryKind: FastMessageDeliveryKind,
            encrypted: FastEncryptedEnvelope,
            routeAlias: String? = null,
            envelopeRef: String? = null,
            senderProof: FastSenderProof? = null,
            createdAtMillis: Long = System.currentTimeMillis(),
            expiresAtMillis: Long? = null,
            fastMessageId: String = "fast_${UUID.randomUUID()}"
        ): FastMessageEnvelope = FastMessageEnvelope(
            fastMessageId = fastMessageId,
            fromWallet = fromWallet,
            toWallet = toWallet,
            routeAlias = routeAlias,
            payloadKind = payloadKind,
            deliveryKind = deliveryKind,
            createdAtMillis = createdAtMillis,
            expiresAtMillis = expiresAtMillis,
            encrypted = encrypted,
            envelopeRef = envelopeRef,
            senderProof = senderProof
        ).also { FastMessageEnvelopeGuards.requireFastOnly(it.toJson()) }

        fun fromJson(json: JSONObject): FastMessageEnvelope {
            FastMessageEnvelopeGuards.requireFastOnly(json)
            // The kind is trimmed and lowercased before matching, so " INLINE " maps to Inline.
            // Any other value throws IllegalArgumentException.
            val deliveryKind = json.getString("delivery_kind").trim().lowercase().let { value ->
                when (value) {
                    FastMessageDeliveryKind.Inline.wireValue -> FastMessageDeliveryKind.Inline
                    FastMessageDeliveryKind.Reference.wireValue -> FastMessageDeliveryKind.Reference
                    else -> throw IllegalArgumentException("Unsupported Fast delivery kind")
                }
            }
            // getJSONObject, getString and getLong throw JSONException when a required field is
            // missing, so a partial envelope is never built.
            val encryptedJson = json.getJSONObject("encrypted")
            return FastMessageEnvelope(
                fastMessageId = json.getString("fast_message_id"),
                fromWallet = json.getString("from_wallet"),
                toWallet = json.getString("to_wallet"),
                routeAlias = json.optCleanString("route_alias"),
                payloadKind = json.getString("payload_kind"),
                deliveryKind = deliveryKind,
                createdAtMillis = json.getLong("created_at_millis"),
                expiresAtMillis = json.optLongOrNull("expires_at_millis"),
                envelopeRef = json.optCleanString("envelope_ref"),
                senderProof = json.optJSONObject("sender_proof")?.let(FastSenderProof::fromJson),
                encrypted = FastEncryptedEnvelope(
                    algorithm = encryptedJson.getString("algorithm"),
                    keyId = encryptedJson.optCleanString("key_id"),
                    nonce = encryptedJson.getString("nonce"),
                    ciphertext = encryptedJson.getString("ciphertext"),
                    aad = encryptedJson.optCleanString("aad")
                )
            )
        }
    }
}

const val fastTransportMode = "fast"
const val fastMessageEnvelopeType = "alnemex_fast_message_v1"

// Serializes with keys sorted so the output is deterministic.
fun canonicalFastJson(json: JSONObject): String {
    // Keys are sorted in natural String order, and nested objects recurse. For example,
    // {"b":1,"a":{"d":true,"c":"x"}} becomes {"a":{"c":"x","d":true},"b":1}.
    return json.keys().asSequence()
        .toList()
        .sorted()
        .joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
            "${JSONObject.quote(key)}:${canonicalValue(json.get(key))}"
        }
}

/**
 * Numbers and booleans print through toString, so 5L becomes 5. Values of any other type, such as
 * arrays, fall to the last branch and are emitted as a quoted string of their toString text.
 */
private fun canonicalValue(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> canonicalFastJson(value)
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}

/**
 * Null, "" and "   " all give null, so callers need only one absence check.
 */
internal fun String?.cleanOrNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

internal fun JSONObject.optCleanString(name: String): String? = optString(name).cleanOrNull()

/**
 * A missing key yields null instead of optLong's default of 0, which keeps "no expiry" apart from
 * an expiry of 0.
 */
internal fun JSONObject.optLongOrNull(name: String): Long? {
    return if (has(name)) optLong(name) else null
}
