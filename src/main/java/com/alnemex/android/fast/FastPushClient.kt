package com.alnemex.android.fast

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

internal fun fastPushHttpFailure(
    statusCode: Int,
    method: String,
    path: String,
    responseText: String,
): IOException {
    // The body is cut to 300 characters so a large error page cannot bloat the exception message.
    val base = FastPushHttpException(statusCode, method, path, responseText.take(300))
    // Only HTTP 413 becomes a payload-too-large error. The HTTP exception stays as its cause, so
    // the status code can still be reached.
    if (statusCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) return base
    return FastPushPayloadTooLargeException(cause = base)
}

internal fun FastReceiveWatchMutationRequest.toJson(): JSONObject {
    return JSONObject()
        .put("provider", "fcm")
        .put("device_token", deviceToken)
        .apply { deviceId?.let { put("device_id", it) } }
        .put("app_platform", "android")
        .put("route_registrations", JSONArray().apply {
            routeRegistrations.forEach { registration ->
                put(JSONObject()
                    .put("source", registration.source.wireValue)
                    .put("wallet", registration.wallet)
                    .put("aliases", JSONArray(registration.aliases)))
            }
        })
        .put("snapshot", snapshot.toJson())
}

internal fun FastPushRegisterRequest.toJson(): JSONObject {
    return JSONObject()
        .put("wallet", wallet)
        .put("route_alias", routeAlias)
        .put("provider", provider)
        .put("device_token", deviceToken)
        .put("app_platform", appPlatform)
        .apply {
            // A blank or whitespace-only device id is left out rather than sent as an empty
            // string.
            deviceId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("device_id", it) }
        }
}

internal fun FastPushUnregisterRequest.toJson(): JSONObject {
    return JSONObject()
        .put("wallet", wallet)
        .put("route_alias", routeAlias)
        .put("provider", provider)
        .put("device_token", deviceToken)
}

internal fun FastPushWakeRequest.toJson(): JSONObject {
    return JSONObject()
        .put("type", type)
        .put("fast_message_id", fastMessageId)
        .put("from_wallet", fromWallet)
        .put("to_wallet", toWallet)
        .put("route_alias", routeAlias)
        .put("payload_kind", payloadKind)
        .put("transport_mode", "fast")
        .put("delivery_kind", deliveryKind)
        .apply {
            // Optional fields are trimmed and left out entirely when blank.
            receiptState?.trim()?.takeIf { it.isNotEmpty() }?.let { put("receipt_state", it) }
        }
        .put("created_at_millis", createdAtMillis)
        .put("expires_at_millis", expiresAtMillis)
        .put("collapse_key", collapseKey)
        .apply { dedupeKey?.trim()?.takeIf { it.isNotEmpty() }?.let { put("dedupe_key", it) } }
        .apply { envelopeRef?.trim()?.takeIf { it.isNotEmpty() }?.let { put("envelope_ref", it) } }
        .apply { inlineEnvelope?.trim()?.takeIf { it.isNotEmpty() }?.let { put("inline_envelope", it) } }
}

internal fun FastPushPendingRequest.toJson(): JSONObject {
    return JSONObject()
        .put("wallet", wallet)
        .put("route_aliases", JSONArray(routeAliases))
        .put("limit", limit.coerceIn(1, 250))
}

internal fun FastPushAckRequest.toJson(): JSONObject {
    return JSONObject()
        .put("wallet", wallet)
        .put("route_alias", routeAlias)
        .put("fast_message_id", fastMessageId)
        .apply { deliveryKind?.trim()?.takeIf { it.isNotEmpty() }?.let { put("delivery_kind", it) } }
        .apply { receiptState?.trim()?.takeIf { it.isNotEmpty() }?.let { put("receipt_state", it) } }
}

internal fun FastPushPendingWake.toDataMap(): Map<String, String> {
    val data = mutableMapOf(
        "type" to type,
        "fast_message_id" to fastMessageId,
        "from_wallet" to fromWallet,
        "to_wallet" to toWallet,
        "route_alias" to routeAlias,
        "payload_kind" to payloadKind,
        "transport_mode" to transportMode,
        "delivery_kind" to deliveryKind,
        "created_at_millis" to createdAtMillis.toString(),
        "expires_at_millis" to expiresAtMillis.toString(),
    )
    // Optional keys appear in the map only when they have non-blank text.
    receiptState?.trim()?.takeIf { it.isNotEmpty() }?.let { data["receipt_state"] = it }
    envelopeRef?.trim()?.takeIf { it.isNotEmpty() }?.let { data["envelope_ref"] = it }
    inlineEnvelope?.trim()?.takeIf { it.isNotEmpty() }?.let { data["inline_envelope"] = it }
    return data
}

internal fun JSONObject.toPendingWakeOrNull(): FastPushPendingWake? {
    // A missing required key (type, ids, wallets, route_alias) makes getString throw. That becomes
    // null, so one bad entry can be skipped.
    return runCatching {
        FastPushPendingWake(
            type = getString("type"),
            fastMessageId = getString("fast_message_id"),
            fromWallet = getString("from_wallet"),
            toWallet = getString("to_wallet"),
            routeAlias = getString("route_alias"),
            payloadKind = optString("payload_kind", "unknown"),
            transportMode = optString("transport_mode", "fast"),
            deliveryKind = optString("delivery_kind", "reference"),
            receiptState = optNullableCleanString("receipt_state"),
            createdAtMillis = optLong("created_at_millis", System.currentTimeMillis()),
            expiresAtMillis = optLong("expires_at_millis", 0L),
            envelopeRef = optNullableCleanString("envelope_ref"),
            inlineEnvelope = optNullableCleanString("inline_envelope"),
        )
    }.getOrNull()
}

private fun JSONObject.optNullableCleanString(name: String): String? {
    // JSON null is checked first because optString would return the literal text "null" for it.
    if (!has(name) || isNull(name)) return null
    return optString(name).trim().takeIf(String::isNotEmpty)
}

/**
 * Only DNS, connect, timeout and no-route failures anywhere in the cause chain count as retryable.
 * HTTP status failures carry no such cause and are not retried.
 */
internal fun isRetryableFastPushNetworkFailure(error: Throwable): Boolean {
    return error.hasCause<UnknownHostException>() ||
        error.hasCause<SocketTimeoutException>() ||
        error.hasCause<ConnectException>() ||
        error.hasCause<NoRouteToHostException>() ||
        error.message.orEmpty().contains("unable to resolve host", ignoreCase = true)
}

/** Walks the cause chain looking for an exception of type [T]. */
private inline fun <reified T : Throwable> Throwable.hasCause(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is T) return true
        // The walk ends at the root cause, where cause is null.
        current = current.cause
    }
    return false
}
