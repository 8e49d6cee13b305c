package com.alnemex.android.groups

import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class GroupsFastFeedClient(
    private val baseUrl: String = GroupsFastFeedFeatureFlags.baseUrl,
    private val sharedToken: String = GroupsFastFeedFeatureFlags.sharedToken,
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 15_000,
    private val retryDelaysMillis: List<Long> = defaultRetryDelaysMillis
) : GroupsFastFeedNetworking {

    override suspend fun register(request: GroupsFastFeedRegisterRequest): GroupsFastFeedRegisterResult =
        withContext(Dispatchers.IO) {
            requestJson("/v1/groups/register", "POST", request.toJson()).toGroupsFastFeedRegisterResult()
        }

    override suspend fun append(
        groupId: String,
        clientLastKnownSeq: Long?,
        event: JSONObject
    ): GroupsFastFeedAppendResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("group_id", groupId)
            .put("event", event)
        // A null seq leaves the key out rather than sending JSON null.
        if (clientLastKnownSeq != null) body.put("client_last_known_seq", clientLastKnownSeq)
        val response = requestJson("/v1/groups/feed/append", "POST", body)
        GroupsFastFeedAppendResult(
            groupId = response.getString("group_id"),
            eventId = response.getString("event_id"),
            serverSeq = response.getLong("server_seq"),
            latestSeq = response.getLong("latest_seq"),
            pushTargetCount = response.optInt("push_target_count", 0),
            deduped = response.optBoolean("deduped", false)
        )
    }

    override suspend fun sync(request: GroupsFastFeedSyncRequest): List<GroupsFastFeedSyncedGroup> =
        withContext(Dispatchers.IO) {
            requestJson("/v1/groups/feed/sync", "POST", request.toJson())
                .optJSONArray("groups")
                ?.toSyncedGroups()
                .orEmpty()
        }

    override suspend fun wait(request: GroupsFastFeedWaitRequest): GroupsFastFeedWaitResponse =
        withContext(Dispatchers.IO) {
            val response = requestJson("/v1/groups/feed/wait", "POST", request.toJson())
            GroupsFastFeedWaitResponse(
                waitedMillis = response.optLong("waited_millis", 0L),
                groups = response.optJSONArray("groups")?.toSyncedGroups().orEmpty()
            )
        }

    override suspend fun ack(request: GroupsFastFeedAckRequest): Boolean = withContext(Dispatchers.IO) {
        requestJson("/v1/groups/feed/ack", "POST", request.toJson()).optBoolean("ok", false)
    }

    override suspend fun publicDefaults(
        request: GroupsFastFeedPublicDefaultsRequest
    ): List<GroupsFastFeedPublicDefaultGroup> = withContext(Dispatchers.IO) {
        requestJson("/v1/groups/public/defaults", "POST", request.toJson())
            .optJSONArray("groups")
            ?.toPublicDefaultGroups()
            .orEmpty()
    }

    override suspend fun previewJoinCode(
        request: GroupsFastFeedJoinPreviewRequest
    ): GroupsFastFeedJoinPreview = withContext(Dispatchers.IO) {
        val response = requestJson("/v1/groups/join/preview", "POST", request.toJson())
        GroupsFastFeedJoinPreview(
            groupId = response.getString("group_id"),
            joinCodeId = response.getString("join_code_id"),
            mode = response.getString("mode"),
            canJoinImmediately = response.optBoolean("can_join_immediately", false),
            titleHint = response.optString("title_hint").trim().ifEmpty { null },
            memberCountHint = response.optInt("member_count_hint", 0),
            latestSeq = response.optLong("latest_seq", 0L),
            expiresAtMillis = response.optLongOrNull("expires_at_millis"),
            revoked = response.optBoolean("revoked", false)
        )
    }

    override suspend fun requestJoin(
        request: GroupsFastFeedJoinRequest
    ): GroupsFastFeedJoinResult = withContext(Dispatchers.IO) {
        requestJson("/v1/groups/join/request", "POST", request.toJson())
            .toGroupsFastFeedJoinResult()
    }

    override suspend fun listJoinRequests(
        request: GroupsFastFeedListJoinRequestsRequest
    ): List<GroupsFastFeedJoinRequestSummary> = withContext(Dispatchers.IO) {
        requestJson("/v1/groups/join/requests", "POST", request.toJson())
            .optJSONArray("requests")
            ?.toJoinRequestSummaries()
            .orEmpty()
    }

    override suspend fun updateJoinRequestState(
        request: GroupsFastFeedUpdateJoinRequestStateRequest
    ): GroupsFastFeedUpdateJoinRequestStateResult = withContext(Dispatchers.IO) {
        val response = requestJson("/v1/groups/join/request/state", "POST", request.toJson())
        GroupsFastFeedUpdateJoinRequestStateResult(
            groupId = response.getString("group_id"),
            requestId = response.getString("request_id"),
            state = response.getString("state"),
            updatedAtMillis = response.optLong("updated_at_millis", 0L)
        )
    }

    override suspend fun revokeJoinCode(request: GroupsFastFeedJoinRevokeRequest): Boolean =
        withContext(Dispatchers.IO) {
            requestJson("/v1/groups/join/revoke", "POST", request.toJson()).optBoolean("ok", false)
        }

    private fun requestJson(
        path: String,
        method: String,
        body: JSONObject?
    ): JSONObject {
        // Trimming a trailing slash keeps a base ending in "/" from producing "//v1/..." paths.
        val normalizedBase = baseUrl.trim().trimEnd('/')
        // A blank base fails with IllegalArgumentException before any attempt, outside the
        // IOException retry path.
        require(normalizedBase.isNotEmpty()) { "Groups Fast Feed base URL is not configured" }
        val url = URL("$normalizedBase$path")
        val bodyText = body?.toString()
        var lastNetworkFailure: IOException? = null
        // One attempt per configured delay; the delay is waited before that attempt.
        retryDelaysMillis.forEachIndexed { attemptIndex, delayMillis ->
            if (delayMillis > 0L) sleepBeforeRetry(delayMillis)
            try {
                return requestJsonOnce(url, method, bodyText)
            } catch (error: IOException) {
                lastNetworkFailure = error
                // Rethrow on the final attempt or when the failure is not retryable, so the caller
                // sees the real IOException rather than the generic one below.
                if (attemptIndex >= retryDelaysMillis.lastIndex || !isRetryableGroupsFastFeedNetworkFailure(error)) {
                    throw error
                }
            }
        }
        // Reached only when retryDelaysMillis is empty: with any delay, the last attempt either
        // returns or throws above.
        throw lastNetworkFailure
            ?: IOException("Groups Fast Feed API $method $path failed before a request attempt was made")
    }

    private fun requestJsonOnce(
        url: URL,
        method: String,
        bodyText: String?
    ): JSONObject {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "AlneMex-Android/1.1.0")
            // A blank token sends no Authorization header at all, not an empty bearer.
            if (sharedToken.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $sharedToken")
            }
            if (bodyText != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { output ->
                    output.write(bodyText.toByteArray(Charsets.UTF_8))
                }
            }
            val statusCode = connection.responseCode
            // errorStream can be null when the server sends no body, so the text falls back to
            // empty.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readText()
            }.orEmpty()
            if (statusCode !in 200..299) {
                val parsed = parseJsonOrNull(responseText)
                // A missing code becomes "http_<status>", such as "http_503". A missing error
                // message becomes the first 300 characters of the raw body.
                throw GroupsFastFeedApiException(
                    statusCode = statusCode,
                    errorCode = parsed?.optString("code")?.takeIf { it.isNotBlank() }
                        ?: "http_$statusCode",
                    errorMessage = parsed?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: responseText.take(300)
                )
            }
            // A blank 2xx body becomes an empty object, so opt reads fall back to defaults while
            // get reads in callers throw. A JSONException from bad JSON is not an IOException, so
            // it is never retried.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } finally {
            // Disconnect on every path, including API errors and write failures.
            connection.disconnect()
        }
    }

    private fun sleepBeforeRetry(delayMillis: Long) {
        try {
            Thread.sleep(delayMillis)
        } catch (error: InterruptedException) {
            // Restore the interrupt flag cleared by sleep so callers up the stack still see it.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Interrupted before retrying Groups Fast Feed API request").apply {
                initCause(error)
            }
        }
    }

    companion object {
        /**
         * Four attempts: the first goes out at once, then waits of 250, 750 and 1500 ms, adding up
         * to 2.5 s of sleep on top of the timeouts.
         */
        private val defaultRetryDelaysMillis = listOf(0L, 250L, 750L, 1_500L)
    }
}
