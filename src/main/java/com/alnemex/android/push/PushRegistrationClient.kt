/*
 * Client for the push service's JSON-over-HTTP endpoints. Each call turns a payload into a JSON
 * body and validates URL, method, timeouts and retry delays in prepareRequestJson. It then sends
 * the request through requestPreparedJson, which calls requestJsonOnce up to once per retry delay,
 * and maps the reply into a result type. The top-level functions classify thrown errors by walking
 * their cause chains, so callers can tell network outages, rejected challenge nonces and a
 * specific presence 503 apart. The class keeps no mutable state beyond its constructor settings,
 * and several calls return neutral results without touching the network while the outbound
 * permission gate is closed.
 */
package com.alnemex.android.push

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Returns true when any throwable in the cause chain is one of four socket-level failures.
 * Example: an IOException wrapping a SocketTimeoutException is retryable, while a failure carrying
 * an HTTP status and no such cause is not.
 */
internal fun isRetryablePushNetworkFailure(error: Throwable): Boolean {
    if (error.hasCause<UnknownHostException>()) return true
    if (error.hasCause<SocketTimeoutException>()) return true
    if (error.hasCause<ConnectException>()) return true
    if (error.hasCause<NoRouteToHostException>()) return true

    // Only the outermost message is searched here, not the messages of its causes.
    val message = error.message.orEmpty()
    return message.contains("unable to resolve host", ignoreCase = true)
}

/**
 * Both phrases must appear in the same throwable's message, case-insensitively; if they are split
 * across two links of the cause chain, nothing matches.
 */
internal fun isChallengeNonceFailure(error: Throwable): Boolean {
    var current: Throwable? = error
    while (current != null) {
        val message = current.message.orEmpty()
        if (
            message.contains("HTTP 401", ignoreCase = true) &&
            message.contains("challenge nonce", ignoreCase = true)
        ) {
            return true
        }
        current = current.cause
    }
    return false
}

/**
 * True only when some link in the cause chain is a PushHttpException for a 503 on POST
 * /v1/push/presence whose body carries exactly the expected error text; links of any other type
 * fall out at the status check.
 */
internal fun isAuthoritativeNoActivePushTarget(error: Throwable): Boolean {
    var current: Throwable? = error
    while (current != null) {
        val failure = current as? PushHttpException
        // The body must be exactly one JSON object holding only the "error" key.
        val errorObject = runCatching {
            val tokener = JSONTokener(failure?.responseExcerpt?.trim().orEmpty())
            val value = tokener.nextValue()
            // Any body that is valid JSON but not an object, such as an array or a bare string,
            // yields null here.
            val object_ = value as? JSONObject ?: return@runCatching null
            // nextClean returns the zero char only at end of input, so a body like {"error":"x"}
            // followed by more text is rejected, as is {"error":"x","detail":1} because its length
            // is 2.
            if (tokener.nextClean() != 0.toChar() || object_.length() != 1 || !object_.has("error")) {
                null
            } else {
                object_.optString("error")
            }
        }.getOrNull()
        if (
            failure?.statusCode == 503 &&
            failure.method == "POST" &&
            failure.path == "/v1/push/presence" &&
            errorObject == "no active push target for direct presence hint"
        ) {
            return true
        }
        current = current.cause
    }
    return false
}

/**
 * Walks the receiver and each cause in turn; a null receiver yields false.
 */
private inline fun <reified T : Throwable> Throwable?.hasCause(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is T) return true
        current = current.cause
    }
    return false
}

/**
 * retryDelaysMillis lists the wait before each attempt, so its size is the maximum number of
 * attempts; prepareRequestJson requires its first entry to be 0 and none to be negative.
 */
class PushRegistrationClient(
    private val baseUrl: String = "https://notify.example".trimEnd(*charArrayOf()),
    private val appBundleId: String = "com.alnemex.app",
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 15_000,
    private val retryDelaysMillis: List<Long> = defaultRetryDelaysMillis,
) : PushReceiveWatchTransport,
    PushUnregistrationTransport {
    /**
     * Retries with the configured delay list, while createChallengeSingleAttempt makes exactly one
     * attempt.
     */
    override suspend fun createChallenge(): PushChallenge = createChallengePrepared(retryRequest = true)

    internal suspend fun createChallengeSingleAttempt(): PushChallenge = createChallengePrepared(retryRequest = false)

    /**
     * Runs on the IO dispatcher because the connection calls and retry sleeps block the thread.
     * getString and getLong throw JSONException when nonce, issued_at_ms or expires_at_ms is
     * missing, including when a blank 2xx body became an empty object.
     */
    private suspend fun createChallengePrepared(retryRequest: Boolean): PushChallenge = withContext(Dispatchers.IO) {
        val prepared = prepareRequestJson(
            path = "/v1/push/challenge",
            method = "POST",
            body = null,
            retrySignedBody = retryRequest,
        )
        val json = requestPreparedJson(prepared)
        PushChallenge(
            nonce = json.getString("nonce"),
            issuedAtMs = json.getLong("issued_at_ms").toULong(),
            expiresAtMs = json.getLong("expires_at_ms").toULong(),
        )
    }

    /**
     * Returns quietly, without a request, while outbound push is disallowed. retrySignedBody =
     * false limits the signed registration body to one attempt.
     */
    internal suspend fun register(payload: PushRegistrationPayload): Unit = withContext(Dispatchers.IO) {
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return@withContext
        }
        requestJson(
            path = "/v1/push/register",
            method = "POST",
            body = payload.toJson(),
            retrySignedBody = false,
        )
    }

    /**
     * Not checked against the outbound permission gate, so unregistration is still sent when
     * outbound push is off.
     */
    override suspend fun unregister(payload: PushUnregistrationPayload): Unit = withContext(Dispatchers.IO) {
        requestJson(
            path = "/v1/push/unregister",
            method = "DELETE",
            body = payload.toJson(),
            retrySignedBody = false,
        )
    }

    override suspend fun putReceiveWatch(
        request: PushReceiveWatchMutationRequest,
    ): ReceiveWatchRegistrationAck = withContext(Dispatchers.IO) {
        // Uses requireOutboundAllowed rather than the silent early return that register uses.
        AlneMexPushPermissionGate.requireOutboundAllowed()
        ReceiveWatchRegistrationAck.fromJson(
            requestJson(
                path = "/v1/push/receive-watch",
                method = "PUT",
                body = request.toJson(),
                retrySignedBody = false,
            ),
        )
    }

    override suspend fun deleteReceiveWatch(
        request: PushReceiveWatchMutationRequest,
    ): ReceiveWatchRegistrationAck = withContext(Dispatchers.IO) {
        // Not gated on the outbound permission, unlike putReceiveWatch.
        ReceiveWatchRegistrationAck.fromJson(
            requestJson(
                path = "/v1/push/receive-watch",
                method = "DELETE",
                body = request.toJson(),
                retrySignedBody = false,
            ),
        )
    }

    /**
     * Public overload with a no-op transport-start callback.
     */
    suspend fun sendPresence(payload: PushPresencePayload): JSONObject = sendPresence(payload) { }

    internal suspend fun sendPresence(
        payload: PushPresencePayload,
        onTransportStarted: suspend () -> Unit,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Fails with IllegalStateException before any URL or body work when the policy rejects
        // this event type.
        check(AlneMexPushPresenceOutboundPolicy.allows(payload.eventType)) {
            "Push presence emission is unavailable while notifications are disabled"
        }
        // Preparation runs before onTransportStarted, so a bad URL, method or timeout throws
        // without the callback ever being invoked.
        val prepared = prepareRequestJson(
            path = "/v1/push/presence",
            method = "POST",
            body = payload.toJsonObject(),
            retrySignedBody = false,
        )
        // Called once, after validation and just before the single send attempt.
        onTransportStarted()
        requestPreparedJson(prepared)
    }

    suspend fun publishProfileAvatarManifest(
        payload: ProfileAvatarManifestPayload,
    ): ProfileAvatarManifestPublishResult = withContext(Dispatchers.IO) {
        // With outbound push disallowed, no request is made and both counts are reported as 0.
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return@withContext ProfileAvatarManifestPublishResult(
                notifiedDevices = 0,
                recipientCount = 0,
            )
        }
        val json = requestJson(
            path = "/v1/push/profile/avatar-manifest",
            method = "POST",
            body = payload.toJson(),
            retrySignedBody = false,
        )
        // optInt falls back to 0 when a count is absent or not numeric.
        ProfileAvatarManifestPublishResult(
            notifiedDevices = json.optInt("notified_devices", 0),
            recipientCount = json.optInt("recipient_count", 0),
        )
    }

    suspend fun profileAvatarManifest(
        ownerAddress: String,
        knownUpdatedAtMs: ULong? = null,
    ): ProfileAvatarManifest? = withContext(Dispatchers.IO) {
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return@withContext null
        }
        // URLEncoder applies form encoding, so a space becomes + and reserved characters become
        // %XX escapes.
        val encodedAddress = URLEncoder.encode(ownerAddress, Charsets.UTF_8.name())
        // Example: knownUpdatedAtMs = 5 gives the suffix &known_updated_at_ms=5; a null value adds
        // no parameter.
        val knownSuffix = knownUpdatedAtMs?.let { "&known_updated_at_ms=$it" }.orEmpty()
        // This call keeps requestJson's default retrySignedBody = true, so the GET uses the full
        // retry delay list.
        val json = requestJson("/v1/push/profile/avatar-manifest?owner_address=$encodedAddress$knownSuffix", "GET", null)
        // Null covers three cases: outbound push disallowed, an unchanged manifest, and changed =
        // true with no manifest object.
        if (!json.optBoolean("changed", false)) {
            return@withContext null
        }
        json.optJSONObject("manifest")?.let(ProfileAvatarManifest::fromJson)
    }

    /**
     * With outbound push disallowed, a synthetic unregistered status with zero devices is returned
     * without any request.
     */
    suspend fun peerStatusByWalletAddress(walletAddress: String): PushPeerStatus = withContext(Dispatchers.IO) {
        if (!AlneMexPushPermissionGate.outboundAllowed) {
            return@withContext PushPeerStatus(
                walletAddress = walletAddress,
                registered = false,
                lastSeenMs = null,
                deviceCount = 0,
            )
        }
        val encodedWallet = URLEncoder.encode(walletAddress, Charsets.UTF_8.name())
        val json = requestJson("/v1/push/status/by-wallet-address?wallet_address=$encodedWallet", "GET", null)
        PushPeerStatus.fromJson(json)
    }

    /**
     * ULong timestamps are sent via toLong. The route entries use sender_wallet and
     * receiver_wallet keys, unlike the peer_address and receiver_address keys of the receive-watch
     * body.
     */
    internal fun PushRegistrationPayload.toJson(): JSONObject = JSONObject()
        .put("device_token", deviceToken)
        .put("token_type", "")
        .put("platform", "android")
        .put("app_bundle_id", appBundleId)
        .put("watched_addresses", watchedAddresses.toJsonArray())
        .put("watch_pulse_reply_addresses", watchPulseReplyAddresses.toJsonArray())
        .put("primary_address", primaryAddress)
        .put("aliases", aliases.toJsonArray())
        .put("contextual_routes", contextualRoutes.toRouteJsonArray())
        .put("replace_wallet_devices", replaceWalletDevices)
        .put(
            "auth",
            JSONObject()
                .put("wallet_pubkey", auth.walletPubkey)
                .put("wallet_address", auth.walletAddress)
                .put("nonce", auth.nonce)
                .put("timestamp_ms", auth.timestampMs.toLong())
                .put("expires_at_ms", auth.expiresAtMs.toLong())
                .put("signature", auth.signature),
        )

    /**
     * Each optional field is added only when non-null, and most are written twice, under
     * snake_case and camelCase keys. Example: targetTxId = "t1" sets both target_tx_id and
     * targetTxId to "t1". payload_kind and amount get a single key each.
     */
    internal fun PushPresencePayload.toJsonObject(): JSONObject {
        val json = JSONObject()
            .put("sender_address", senderAddress)
            .put("recipient_address", recipientAddress)
            .put("event_type", eventType)
        targetTxId?.let {
            json.put("target_tx_id", it)
            json.put("targetTxId", it)
        }
        receiptState?.let {
            json.put("receipt_state", it)
            json.put("receiptState", it)
        }
        contextualPayload?.let {
            json.put("contextual_payload", it)
            json.put("contextualPayload", it)
        }
        contextualAlias?.let {
            json.put("contextual_alias", it)
            json.put("contextualAlias", it)
        }
        payloadKind?.let {
            json.put("payload_kind", it)
        }
        senderAvatarThumbnailBase64?.let {
            json.put("sender_avatar_thumbnail_base64", it)
            json.put("avatar_thumb_b64", it)
        }
        amount?.let {
            json.put("amount", it)
        }
        amountSompi?.let {
            json.put("amount_sompi", it)
            json.put("amountSompi", it)
        }
        return json
            .put("timestamp_ms", timestampMs.toLong())
            .put(
                "auth",
                JSONObject()
                    .put("wallet_pubkey", auth.walletPubkey)
                    .put("wallet_address", auth.walletAddress)
                    .put("nonce", auth.nonce)
                    .put("timestamp_ms", auth.timestampMs.toLong())
                    .put("expires_at_ms", auth.expiresAtMs.toLong())
                    .put("signature", auth.signature),
            )
    }

    /**
     * Optional strings are trimmed and left out when nothing remains. Example: displayName "  A  "
     * is sent as "A", while "   " adds no display_name key.
     */
    internal fun ProfileAvatarManifestPayload.toJson(): JSONObject {
        val json = JSONObject()
            .put("owner_address", ownerAddress)
            .put("updated_at_ms", updatedAtMs.toLong())
            .put("recipient_addresses", recipientAddresses.toJsonArray())
        displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("display_name", it) }
        emoji?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("", it) }
        fileReferenceJson?.trim()?.takeIf { it.isNotEmpty() }?.let {
            json.put("file_reference_json", it)
        }
        thumbnailBase64?.trim()?.takeIf { it.isNotEmpty() }?.let {
            json.put("thumbnail_base64", it)
        }
        json.put(
            "auth",
            JSONObject()
                .put("wallet_pubkey", auth.walletPubkey)
                .put("wallet_address", auth.walletAddress)
                .put("nonce", auth.nonce)
                .put("timestamp_ms", auth.timestampMs.toLong())
                .put("expires_at_ms", auth.expiresAtMs.toLong())
                .put("signature", auth.signature),
        )
        return json
    }

    internal fun PushUnregistrationPayload.toJson(): JSONObject = JSONObject()
        .put("device_token", deviceToken)
        .put("token_type", "")
        .put(
            "auth",
            JSONObject()
                .put("wallet_pubkey", auth.walletPubkey)
                .put("wallet_address", auth.walletAddress)
                .put("nonce", auth.nonce)
                .put("timestamp_ms", auth.timestampMs.toLong())
                .put("expires_at_ms", auth.expiresAtMs.toLong())
                .put("signature", auth.signature),
        )

    /**
     * Serializes a receive-watch mutation; the same shape is used for PUT and DELETE.
     */
    internal fun PushReceiveWatchMutationRequest.toJson(): JSONObject = JSONObject()
        .put("device_token", deviceToken)
        .put("token_type", "")
        .put("platform", "android")
        .apply {
            // An explicit JSONObject.NULL keeps the app_bundle_id key present, because org.json's
            // put with a plain null value removes the key instead.
            if (appBundleId != null) {
                put("app_bundle_id", appBundleId)
            } else {
                put("app_bundle_id", JSONObject.NULL)
            }
        }
        .put("contextual_routes", contextualRoutes.toReceiveWatchRouteJsonArray())
        .put("snapshot", snapshot.toJson())

    /**
     * Keeps list order, so the JSON array matches the caller's ordering.
     */
    private fun List<String>.toJsonArray(): JSONArray {
        val array = JSONArray()
        forEach { array.put(it) }
        return array
    }

    private fun List<PushContextualRoute>.toRouteJsonArray(): JSONArray {
        val array = JSONArray()
        forEach {
            array.put(
                JSONObject()
                    .put("sender_wallet", it.peerAddress)
                    .put("receiver_wallet", it.receiverAddress)
                    .put("aliases", it.aliases.toJsonArray()),
            )
        }
        return array
    }

    private fun List<PushContextualRoute>.toReceiveWatchRouteJsonArray(): JSONArray {
        val array = JSONArray()
        forEach {
            array.put(
                JSONObject()
                    .put("peer_address", it.peerAddress)
                    .put("receiver_address", it.receiverAddress)
                    .put("aliases", it.aliases.toJsonArray()),
            )
        }
        return array
    }

    /**
     * The default retrySignedBody = true applies only to callers that omit it; every call with a
     * signed body in this class passes false, so it is sent at most once.
     */
    private fun requestJson(
        path: String,
        method: String,
        body: JSONObject?,
        retrySignedBody: Boolean = true,
    ): JSONObject {
        val prepared = prepareRequestJson(path, method, body, retrySignedBody)
        return requestPreparedJson(prepared)
    }

    internal fun prepareRequestJson(
        path: String,
        method: String,
        body: JSONObject?,
        retrySignedBody: Boolean = true,
    ): PreparedPushJsonRequest {
        val normalizedBase = baseUrl.trim().trimEnd(*charArrayOf())
        require(normalizedBase.isNotEmpty()) { "Push base URL is not configured" }
        // URL throws MalformedURLException for unparsable input before the checks below. The path
        // is appended verbatim, so it must start with "/".
        val url = URL("$normalizedBase$path")
        // The body is serialized once here, so every retry sends identical bytes.
        val bodyText = body?.toString()
        require(url.protocol == "https" || url.protocol == "http") {
            "Push URL must use HTTP(S)"
        }
        require(url.host.isNotBlank()) { "Push URL host is required" }
        require(method in supportedHttpMethods) { "Unsupported Push HTTP method" }
        require(connectTimeoutMillis >= 0 && readTimeoutMillis >= 0) {
            "Push timeouts must not be negative"
        }
        // Example: retrySignedBody = false gives listOf(0L), a single immediate attempt; true with
        // the defaults gives up to four attempts.
        val attemptDelaysMillis = if (retrySignedBody) retryDelaysMillis else listOf(0L)
        // A list such as [100, 200] is rejected, because the first attempt must not wait.
        require(attemptDelaysMillis.isNotEmpty() && attemptDelaysMillis.first() == 0L) {
            "Push first request attempt must start immediately"
        }
        attemptDelaysMillis.forEach { delay ->
            require(delay >= 0L) { "Push retry delay must not be negative" }
        }
        return PreparedPushJsonRequest(
            url = url,
            path = path,
            method = method,
            bodyText = bodyText,
            attemptDelaysMillis = attemptDelaysMillis,
        )
    }

    /**
     * Returns the first successful response. Example with the defaults: attempts 1 to 3 hit
     * connect timeouts and attempt 4 succeeds after waits of 0, 250, 750 and 1,500 ms, 2.5 s in
     * total.
     */
    internal fun requestPreparedJson(prepared: PreparedPushJsonRequest): JSONObject {
        var lastError: IOException? = null
        prepared.attemptDelaysMillis.forEachIndexed { index, delayMillis ->
            if (delayMillis > 0L) {
                // Sleeps outside the try block, so an InterruptedIOException from sleepBeforeRetry
                // escapes directly and is never retried.
                sleepBeforeRetry(delayMillis)
            }
            try {
                return requestJsonOnce(prepared.url, prepared.path, prepared.method, prepared.bodyText)
            } catch (error: IOException) {
                lastError = error
                // Stops on the last attempt or on a failure that isn't a network outage,
                // rethrowing that error unchanged.
                if (index == prepared.attemptDelaysMillis.lastIndex ||
                    !isRetryablePushNetworkFailure(error)
                ) {
                    throw error
                }
            }
        }
        throw lastError ?: IOException(
            "Push API ${prepared.method} ${prepared.path} failed before a request attempt was made",
        )
    }

    private fun requestJsonOnce(
        url: URL,
        path: String,
        method: String,
        bodyText: String?,
    ): JSONObject {
        // Each attempt opens a fresh connection, which is disconnected in the finally block
        // whether it succeeds or throws.
        val connection = (url.openConnection() as HttpURLConnection)
        connection.requestMethod = method
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "AlneMex-Android/1.1.0")
        // A request without a body, as GET calls are, leaves doOutput off and sends no
        // Content-Type.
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

            // Reading responseCode is what sends the request; the body must already have been
            // written by then.
            val code = connection.responseCode
            // errorStream can be null for error responses, and that case reads as empty text.
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The excerpt keeps only the first 300 characters, so an error body longer than
                // that can no longer be parsed by isAuthoritativeNoActivePushTarget.
                throw PushHttpException(
                    statusCode = code,
                    method = method,
                    path = path,
                    responseExcerpt = responseText.take(300),
                )
            }
            // A blank 2xx body becomes an empty object, so opt* lookups return their defaults
            // while get* lookups throw.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Blocks the calling thread. On interruption it restores the thread's interrupt flag, then
     * throws an InterruptedIOException that carries the original exception as its cause.
     */
    private fun sleepBeforeRetry(delayMillis: Long) {
        try {
            Thread.sleep(delayMillis)
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Interrupted before retrying push API request")
                .apply { initCause(interrupted) }
        }
    }

    companion object {
        /**
         * Up to four attempts, waiting 0, 250, 750 and 1,500 ms before each one.
         */
        private val defaultRetryDelaysMillis: List<Long> = listOf(0L, 250L, 750L, 1_500L)
        /**
         * Any other method string fails prepareRequestJson's require check.
         */
        private val supportedHttpMethods: Set<String> = setOf(
            "GET",
            "POST",
            "PUT",
            "DELETE",
        )
    }
}
