/*
 * Talks to the Fast Push HTTP API. The toJson extensions turn request types into JSON bodies,
 * FastPushClient sends them and maps the JSON replies back into result types, and pending wakes
 * are parsed from JSON and flattened into string maps. Each call switches to Dispatchers.IO, then
 * goes through prepareRequestJson, which validates and fixes the URL, body text and retry
 * schedule, and then requestPreparedJson, which runs the attempts. When
 * AlneMexPushPermissionGate.outboundAllowed is false, register, sendWake, pendingWakes and ackWake
 * return a neutral result without any network traffic. Failures surface as IOException subclasses
 * built by fastPushHttpFailure, and only connection-level failures are retried.
 */
package com.alnemex.android.fast

import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.ReceiveWatchRegistrationAck
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the exception for a non-2xx reply, keeping at most the first 300 characters of the
 * response body in the message. A 413 status is wrapped in FastPushPayloadTooLargeException with
 * the HTTP exception as its cause, so callers can tell an oversized payload apart while the status
 * and excerpt stay reachable through the cause.
 */
internal fun fastPushHttpFailure(
    statusCode: Int,
    method: String,
    path: String,
    responseText: String,
): IOException {
    val base = FastPushHttpException(statusCode, method, path, responseText.take(300))
    if (statusCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) return base
    return FastPushPayloadTooLargeException(cause = base)
}

/**
 * Serializes a receive-watch PUT or DELETE body. provider and app_platform are fixed values, and
 * device_id is added only when it is non-null, untrimmed, unlike in the register body. Each route
 * registration becomes an object holding its source wire value, wallet and alias array.
 */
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

/**
 * A device_id that is null or blank after trimming is left out rather than sent empty; provider
 * and app_platform come from the request.
 */
internal fun FastPushRegisterRequest.toJson(): JSONObject {
    return JSONObject()
        .put("wallet", wallet)
        .put("route_alias", routeAlias)
        .put("provider", provider)
        .put("device_token", deviceToken)
        .put("app_platform", appPlatform)
        .apply {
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

/**
 * Serializes an outgoing wake with transport_mode fixed to fast. receipt_state, dedupe_key,
 * envelope_ref and inline_envelope are sent trimmed and only when non-blank, so the server sees
 * them as absent rather than empty.
 */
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
            receiptState?.trim()?.takeIf { it.isNotEmpty() }?.let { put("receipt_state", it) }
        }
        .put("created_at_millis", createdAtMillis)
        .put("expires_at_millis", expiresAtMillis)
        .put("collapse_key", collapseKey)
        .apply { dedupeKey?.trim()?.takeIf { it.isNotEmpty() }?.let { put("dedupe_key", it) } }
        .apply { envelopeRef?.trim()?.takeIf { it.isNotEmpty() }?.let { put("envelope_ref", it) } }
        .apply { inlineEnvelope?.trim()?.takeIf { it.isNotEmpty() }?.let { put("inline_envelope", it) } }
}

/**
 * The limit is clamped into 1..250 before sending; for example, 0 becomes 1 and 1000 becomes 250.
 */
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

/**
 * Flattens a pending wake into string data, with timestamps as decimal strings. Optional fields
 * are added only when non-blank after trimming, so an absent value and a blank one look the same
 * to readers of the map.
 */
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
    receiptState?.trim()?.takeIf { it.isNotEmpty() }?.let { data["receipt_state"] = it }
    envelopeRef?.trim()?.takeIf { it.isNotEmpty() }?.let { data["envelope_ref"] = it }
    inlineEnvelope?.trim()?.takeIf { it.isNotEmpty() }?.let { data["inline_envelope"] = it }
    return data
}

/**
 * Parses one entry of the pending reply. A missing required field (type, message id, wallets,
 * route_alias) makes getString throw, and the entry becomes null instead of failing the whole
 * batch. Missing optional fields take defaults: payload_kind unknown, transport_mode fast,
 * delivery_kind reference, created_at_millis the current time and expires_at_millis 0.
 */
internal fun JSONObject.toPendingWakeOrNull(): FastPushPendingWake? {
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

/**
 * Returns null for an absent key, a JSON null, or a value that is blank after trimming. The isNull
 * check comes first so that a JSON null is never read back as text.
 */
private fun JSONObject.optNullableCleanString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name).trim().takeIf(String::isNotEmpty)
}

/**
 * Counts as retryable only when a connection-level exception appears anywhere in the cause chain,
 * or when the top-level message mentions an unresolvable host. HTTP status errors from
 * fastPushHttpFailure carry none of these causes.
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
        // The starting exception itself is checked too, so a top-level UnknownHostException counts
        // as well as a wrapped one.
        if (current is T) return true
        current = current.cause
    }
    return false
}

/**
 * Defaults are read from FastPushFeatureFlags when the client is constructed, so later flag
 * changes do not affect an existing client. retryDelaysMillis is the wait before each attempt and
 * must begin with 0.
 */
internal class FastPushClient(
    private val baseUrl: String = FastPushFeatureFlags.baseUrl,
    private val sharedToken: String = FastPushFeatureFlags.sharedToken,
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 15_000,
    private val retryDelaysMillis: List<Long> = defaultRetryDelaysMillis,
) : FastPushTransport, FastPushRegistrationTransport, FastPushPendingTransport, FastReceiveWatchTransport {
    override suspend fun register(request: FastPushRegisterRequest): FastPushRegisterResult =
        withContext(Dispatchers.IO) {
            // When outbound is not allowed, no request is made and an empty registration key with
            // expiry 0 comes back.
            if (!AlneMexPushPermissionGate.outboundAllowed) return@withContext FastPushRegisterResult("", 0)
            val response = requestJson("/v1/fast-push/register", "POST", request.toJson())
            // getString and getLong throw JSONException if the reply lacks these fields, including
            // when an empty body was parsed as an empty object.
            FastPushRegisterResult(
                registrationKey = response.getString("registration_key"),
                expiresAtMillis = response.getLong("expires_at_millis"),
            )
        }

    override suspend fun unregister(request: FastPushUnregisterRequest): FastPushRegisterResult =
        withContext(Dispatchers.IO) {
            // Unregister uses the register path with DELETE, and here a missing expires_at_millis
            // reads as 0.
            val response = requestJson("/v1/fast-push/register", "DELETE", request.toJson())
            FastPushRegisterResult(
                registrationKey = response.getString("registration_key"),
                expiresAtMillis = response.optLong("expires_at_millis", 0),
            )
        }

    override suspend fun createReceiveWatchChallenge(deviceToken: String): FastReceiveWatchChallenge =
        withContext(Dispatchers.IO) {
            // Fails with IllegalArgumentException before any network work when no token is set,
            // because requestJsonOnce adds the Authorization header only for a non-blank token.
            requireReceiveWatchBearer()
            FastReceiveWatchChallenge.fromJson(
                requestJson(
                    "/v1/fast-push/receive-watch/challenge",
                    "POST",
                    JSONObject()
                        .put("provider", "fcm")
                        .put("device_token", deviceToken),
                ),
            )
        }

    override suspend fun putReceiveWatch(request: FastReceiveWatchMutationRequest): ReceiveWatchRegistrationAck =
        withContext(Dispatchers.IO) {
            AlneMexPushPermissionGate.requireOutboundAllowed()
            requireReceiveWatchBearer()
            // retrySignedBody = false allows a single attempt, so even a retryable network failure
            // goes straight to the caller.
            ReceiveWatchRegistrationAck.fromJson(
                requestJson("/v1/fast-push/receive-watch", "PUT", request.toJson(), retrySignedBody = false),
            )
        }

    override suspend fun deleteReceiveWatch(request: FastReceiveWatchMutationRequest): ReceiveWatchRegistrationAck =
        withContext(Dispatchers.IO) {
            requireReceiveWatchBearer()
            ReceiveWatchRegistrationAck.fromJson(
                requestJson("/v1/fast-push/receive-watch", "DELETE", request.toJson(), retrySignedBody = false),
            )
        }

    /**
     * Convenience overload with a no-op start callback.
     */
    override suspend fun sendWake(request: FastPushWakeRequest): FastPushSendResult =
        sendWake(request, onTransportStarted = {})

    override suspend fun sendWake(
        request: FastPushWakeRequest,
        onTransportStarted: suspend () -> Unit,
    ): FastPushSendResult = withContext(Dispatchers.IO) {
        // With outbound not allowed, the result is a rejected wake with delivery mode
        // push_disabled and the request's own message id. The network is not touched and
        // onTransportStarted is not called.
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return@withContext FastPushSendResult(
                accepted = false,
                deduped = false,
                fastMessageId = request.fastMessageId,
                targetCount = 0,
                deliveryMode = "push_disabled",
                ok = false,
            )
        }
        // Preparing first means a bad URL, method or timeout throws before the callback fires.
        // retrySignedBody = false gives exactly one attempt.
        val prepared = prepareRequestJson(
            path = "/v1/fast-push/send",
            method = "POST",
            body = request.toJson(),
            retrySignedBody = false,
        )
        // Notify the caller once the request is validated, before it is sent.
        onTransportStarted()
        val response = requestPreparedJson(prepared)
        // fast_message_id is read with getString, so a successful reply without it throws
        // JSONException. The other fields fall back to false, 0 or the empty string.
        FastPushSendResult(
            accepted = response.optBoolean("accepted", false),
            deduped = response.optBoolean("deduped", false),
            fastMessageId = response.getString("fast_message_id"),
            targetCount = response.optInt("target_count", 0),
            deliveryMode = response.optString("delivery_mode"),
            ok = response.optBoolean("ok", false),
        )
    }

    suspend fun status(): FastPushStatus = withContext(Dispatchers.IO) {
        // A GET with no body; any counter missing from the reply reads as 0.
        val response = requestJson("/v1/fast-push/status", "GET", null)
        FastPushStatus(
            registrations = response.optInt("registrations", 0),
            dedupeEntries = response.optInt("dedupe_entries", 0),
            pendingWakes = response.optInt("pending_wakes", 0),
        )
    }

    override suspend fun pendingWakes(request: FastPushPendingRequest): List<FastPushPendingWake> =
        withContext(Dispatchers.IO) {
            if (!AlneMexPushPermissionGate.outboundAllowed) return@withContext emptyList()
            val response = requestJson("/v1/fast-push/pending", "POST", request.toJson())
            // A reply without a wakes array gives an empty list rather than an error.
            val wakesJson = response.optJSONArray("wakes") ?: return@withContext emptyList()
            buildList {
                for (index in 0 until wakesJson.length()) {
                    // Entries that are not objects, or that fail toPendingWakeOrNull, are skipped
                    // silently, so the list can be shorter than the array.
                    wakesJson.optJSONObject(index)?.toPendingWakeOrNull()?.let(::add)
                }
            }
        }

    override suspend fun ackWake(request: FastPushAckRequest): FastPushAckResult =
        withContext(Dispatchers.IO) {
            if (!AlneMexPushPermissionGate.outboundAllowed) return@withContext FastPushAckResult(removed = 0)
            val response = requestJson("/v1/fast-push/ack", "POST", request.toJson())
            // removed falls back to 0 when the server omits it.
            FastPushAckResult(removed = response.optInt("removed", 0))
        }

    /**
     * Prepares and executes on the calling thread, retrying with retryDelaysMillis unless
     * retrySignedBody is false; retries block in Thread.sleep.
     */
    private fun requestJson(
        path: String,
        method: String,
        body: JSONObject?,
        retrySignedBody: Boolean = true,
    ): JSONObject = requestPreparedJson(
        prepareRequestJson(path, method, body, retrySignedBody),
    )

    /** Builds and validates the request before anything is sent to the network. */
    internal fun prepareRequestJson(
        path: String,
        method: String,
        body: JSONObject?,
        retrySignedBody: Boolean,
    ): PreparedFastPushJsonRequest {
        // Trimming a trailing slash before appending a path that starts with a slash leaves
        // exactly one slash between base and path.
        val cleanBaseUrl = baseUrl.trim().trimEnd('/')
        require(cleanBaseUrl.isNotEmpty()) { "Fast Push base URL is not configured" }
        // The URL constructor throws MalformedURLException for an unknown protocol before the
        // HTTP(S) check runs. The require checks below throw IllegalArgumentException.
        val url = URL("$cleanBaseUrl$path")
        // The body is encoded once, so every attempt sends identical text.
        val encodedBody = body?.toString()
        require(url.protocol == "https" || url.protocol == "http") {
            "Fast Push URL must use HTTP(S)"
        }
        require(url.host.isNotBlank()) { "Fast Push URL host is required" }
        require(method in supportedHttpMethods) { "Unsupported Fast Push HTTP method" }
        require(connectTimeoutMillis >= 0 && readTimeoutMillis >= 0) {
            "Fast Push timeouts must not be negative"
        }
        // Calls that opt out of retries get one immediate attempt; otherwise the configured
        // schedule is used. For example, the default 0, 250, 750, 1500 gives up to four attempts.
        val attemptDelays = if (retrySignedBody) retryDelaysMillis else listOf(0L)
        require(attemptDelays.isNotEmpty() && attemptDelays.first() == 0L) {
            "Fast Push first request attempt must start immediately"
        }
        require(attemptDelays.all { it >= 0L }) { "Fast Push retry delay must not be negative" }
        return PreparedFastPushJsonRequest(url, method, encodedBody, attemptDelays)
    }

    /**
     * Runs the attempts in order, sleeping each attempt's delay first, and returns from inside the
     * loop on the first success. With the default schedule, a request that keeps failing waits
     * 250, 750 and 1500 ms, 2500 ms in total, before its fourth and last try.
     */
    internal fun requestPreparedJson(prepared: PreparedFastPushJsonRequest): JSONObject {
        var lastIOException: IOException? = null
        prepared.attemptDelaysMillis.forEachIndexed { attemptIndex, delayMillis ->
            if (delayMillis > 0L) sleepBeforeRetry(delayMillis)
            try {
                return requestJsonOnce(
                    url = prepared.url,
                    method = prepared.method,
                    bodyText = prepared.bodyText,
                )
            } catch (failure: IOException) {
                lastIOException = failure
                // A failure is retried only while attempts remain and it is a connection-level
                // failure. HTTP errors, other IO errors and the last attempt's failure are
                // rethrown unchanged. Non-IO exceptions such as JSONException are not caught at
                // all.
                val canRetry = attemptIndex < prepared.attemptDelaysMillis.lastIndex &&
                    isRetryableFastPushNetworkFailure(failure)
                if (!canRetry) throw failure
            }
        }
        // Reached only with an empty delay list, which prepareRequestJson never produces.
        throw lastIOException ?: IOException(
            "Fast Push API ${prepared.method} ${prepared.url.path} failed before a request attempt was made",
        )
    }

    private fun requireReceiveWatchBearer() {
        require(sharedToken.isNotBlank()) { "Fast Push receive-watch bearer is not configured" }
    }

    private fun requestJsonOnce(
        url: URL,
        method: String,
        bodyText: String?,
    ): JSONObject {
        // Each attempt opens a fresh connection, which the finally block disconnects whatever the
        // outcome.
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "AlneMex-Android/1.1.0")
        // The bearer header is sent only when a token is configured.
        if (sharedToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $sharedToken")
        }
        if (bodyText != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }

        try {
            if (bodyText != null) {
                connection.outputStream.use { stream ->
                    stream.write(bodyText.toByteArray(Charsets.UTF_8))
                }
            }

            // Reading responseCode sends the request and waits for the reply. For error statuses
            // the body comes from errorStream, which can be null and then gives empty text.
            val status = connection.responseCode
            val input = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = input?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw fastPushHttpFailure(status, method, url.path, text)
            // A blank 2xx body becomes an empty object, so callers that use getString on it will
            // throw; malformed text throws JSONException here.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private fun sleepBeforeRetry(delayMillis: Long) {
        try {
            Thread.sleep(delayMillis)
        } catch (interrupted: InterruptedException) {
            // Restores the interrupt flag and throws InterruptedIOException. Because this happens
            // outside the attempt's try block, it ends the request instead of counting as a failed
            // attempt.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Interrupted before retrying Fast Push API request").apply {
                initCause(interrupted)
            }
        }
    }

    companion object {
        /**
         * The leading 0 is required: prepareRequestJson rejects schedules whose first delay is not
         * 0.
         */
        private val defaultRetryDelaysMillis = listOf(0L, 250L, 750L, 1_500L)
        /**
         * Any other method is rejected by prepareRequestJson before a connection is opened.
         */
        private val supportedHttpMethods = setOf("GET", "POST", "PUT", "DELETE")
    }
}
