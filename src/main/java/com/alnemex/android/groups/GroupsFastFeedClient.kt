/*
 * Speaks the groups fast-feed HTTP JSON API. Each suspend method in the client switches to the IO
 * dispatcher, turns its request object into a JSON body through the toJson extensions below, and
 * posts it through requestJson. requestJson builds the URL from the configured base and makes
 * attempts paced by the retry delay list. It hands each try to requestJsonOnce, which sets
 * headers, writes the body, and turns non-2xx replies into GroupsFastFeedApiException. Replies are
 * mapped back by the JSONObject and JSONArray readers at the end, where required fields use get*
 * and throw when absent while optional ones fall back to defaults.
 */
package com.alnemex.android.groups

import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * retryDelaysMillis sets both how many attempts requestJson makes and the pause before each one.
 * The base URL and token default to the feature flag values.
 */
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
        // Left out when null, so the server receives no sequence hint rather than a zero.
        if (clientLastKnownSeq != null) body.put("client_last_known_seq", clientLastKnownSeq)
        val response = requestJson("/v1/groups/feed/append", "POST", body)
        // group_id, event_id, server_seq and latest_seq are required and throw if missing, while
        // push_target_count and deduped default to 0 and false.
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
            // A reply without a groups array yields an empty list rather than an error.
            requestJson("/v1/groups/feed/sync", "POST", request.toJson())
                .optJSONArray("groups")
                ?.toSyncedGroups()
                .orEmpty()
        }

    override suspend fun wait(request: GroupsFastFeedWaitRequest): GroupsFastFeedWaitResponse =
        withContext(Dispatchers.IO) {
            // The read timeout must outlast the server hold, so the wait call reads for the hold
            // plus the usual read timeout.
            val waitReadTimeoutMillis =
                (request.waitTimeoutMillis.coerceIn(0L, 25_000L) + readTimeoutMillis).toInt()
            // Example: a 30_000 ms wait is clamped to 25_000, giving a 40_000 ms read timeout with
            // the default 15_000. The request body applies the same clamp, so the two stay
            // aligned.
            val response = requestJson("/v1/groups/feed/wait", "POST", request.toJson(), waitReadTimeoutMillis)
            GroupsFastFeedWaitResponse(
                waitedMillis = response.optLong("waited_millis", 0L),
                groups = response.optJSONArray("groups")?.toSyncedGroups().orEmpty()
            )
        }

    override suspend fun ack(request: GroupsFastFeedAckRequest): Boolean = withContext(Dispatchers.IO) {
        // A missing ok field counts as false.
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
        // titleHint becomes null when missing or blank. expiresAtMillis stays null when absent or
        // JSON null instead of turning into 0.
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
        body: JSONObject?,
        readTimeoutMillis: Int = this.readTimeoutMillis
    ): JSONObject {
        // Trailing slashes are dropped so appending a path that starts with a slash gives a single
        // separator, e.g. a base ending in "/api/" becomes "/api" before "/v1/groups/register" is
        // added.
        val normalizedBase = baseUrl.trim().trimEnd('/')
        // A blank base fails with IllegalArgumentException before any attempt; that is not an
        // IOException, so it is never retried.
        require(normalizedBase.isNotEmpty()) { "Groups Fast Feed base URL is not configured" }
        val url = URL("$normalizedBase$path")
        // Serialized once so every attempt sends the same text.
        val bodyText = body?.toString()
        // Holds the latest IOException so the throw after the loop can report it.
        var lastNetworkFailure: IOException? = null
        // One attempt per configured delay; the delay is waited before that attempt.
        retryDelaysMillis.forEachIndexed { attemptIndex, delayMillis ->
            if (delayMillis > 0L) sleepBeforeRetry(delayMillis)
            // sleepBeforeRetry runs outside this try, so an interrupt during the pause leaves
            // requestJson at once instead of counting as a failed attempt.
            try {
                // This non-local return from the forEachIndexed lambda ends the whole loop on the
                // first success.
                return requestJsonOnce(url, method, bodyText, readTimeoutMillis)
            } catch (error: IOException) {
                lastNetworkFailure = error
                // With the default delays [0, 250, 750, 1500] there are four attempts and the
                // first goes out at once. A failure on index 3, the last index, or any
                // non-retryable failure is rethrown unchanged.
                if (attemptIndex >= retryDelaysMillis.lastIndex || !isRetryableGroupsFastFeedNetworkFailure(error)) {
                    throw error
                }
            }
        }
        // Reached only when the delay list is empty, because every attempt either returns or
        // throws on the last index. The message then reports that no attempt was made.
        throw lastNetworkFailure
            ?: IOException("Groups Fast Feed API $method $path failed before a request attempt was made")
    }

    private fun requestJsonOnce(
        url: URL,
        method: String,
        bodyText: String?,
        readTimeoutMillis: Int
    ): JSONObject {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMillis
            // Set per call so wait can stretch it beyond the default.
            connection.readTimeout = readTimeoutMillis
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "AlneMex-Android/1.1.0")
            // Authorization is sent only when a non-blank token is configured.
            if (sharedToken.isNotBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $sharedToken")
            }
            if (bodyText != null) {
                // HttpURLConnection refuses to hand out an output stream unless doOutput is set
                // first.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { output ->
                    output.write(bodyText.toByteArray(Charsets.UTF_8))
                }
            }
            // Reading responseCode sends the request and waits for the status line. Connection
            // failures and connect or read timeouts surface here or at the body write as
            // IOException.
            val statusCode = connection.responseCode
            // For non-2xx codes the body comes from errorStream, which can be null; the null case
            // falls through to an empty string.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { reader ->
                reader.readText()
            }.orEmpty()
            if (statusCode !in 200..299) {
                val parsed = responseText.parseJsonOrNull()
                // Example: a 503 whose body is not JSON yields code "http_503" and the first 300
                // characters of the body as the message. A JSON body supplies code and error when
                // they are non-blank.
                throw GroupsFastFeedApiException(
                    statusCode = statusCode,
                    code = parsed?.optString("code")?.takeIf { it.isNotBlank() }
                        ?: "http_$statusCode",
                    message = parsed?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: responseText.take(300)
                )
            }
            // An empty 2xx body becomes an empty object, so callers' opt* reads give defaults and
            // their get* reads throw. A malformed body throws from the JSONObject constructor,
            // which is not an IOException and is not retried.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } finally {
            // Runs on success and on failure alike, releasing the connection after every attempt.
            connection.disconnect()
        }
    }

    private fun sleepBeforeRetry(delayMillis: Long) {
        try {
            Thread.sleep(delayMillis)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag that catching InterruptedException cleared. The
            // interrupt is then reported as an IOException subtype, so callers see the same
            // exception family as network failures.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Interrupted before retrying Groups Fast Feed API request").apply {
                initCause(error)
            }
        }
    }

    companion object {
        /**
         * Four attempts with pauses of 0, 250, 750 and 1500 ms, about 2.5 s of waiting in all
         * before the last try.
         */
        private val defaultRetryDelaysMillis = listOf(0L, 250L, 750L, 1_500L)
    }
}

internal fun JSONObject.toGroupsFastFeedRegisterResult(): GroupsFastFeedRegisterResult {
  // The arguments are positional, so their order must match the GroupsFastFeedRegisterResult
  // constructor. Missing fields default to 0, 0 and false.
  return GroupsFastFeedRegisterResult(
    optInt("registered_groups", 0),
    optLong("expires_at_millis", 0L),
    optBoolean("token_rejected", false),
  )
}

internal fun JSONObject.toGroupsFastFeedJoinResult(): GroupsFastFeedJoinResult {
  // ok, status, group_id and request_id are required, and admissionMode is null when missing or
  // blank. avatar_event is rebuilt from its text, so the result holds its own object rather than
  // one nested in the response.
  return GroupsFastFeedJoinResult(
    ok = getBoolean("ok"),
    accepted = optBoolean("accepted", false),
    status = getString("status"),
    admissionMode = optString("admission_mode").trim().ifEmpty { null },
    requiresEpochDelivery = optBoolean("requires_epoch_delivery", false),
    groupId = getString("group_id"),
    requestId = getString("request_id"),
    avatarEvent = optJSONObject("avatar_event")?.let { JSONObject(it.toString()) },
    submittedRequestId = if (has("submitted_request_id") && !isNull("submitted_request_id")) {
      // The has and isNull checks make both a missing key and an explicit JSON null yield null.
      getString("submitted_request_id")
    } else {
      null
    },
  )
}

internal fun GroupsFastFeedRegisterRequest.toJson(): JSONObject {
  return JSONObject()
    .put("wallet", wallet)
    .put("device_id", deviceId)
    .put("provider", provider)
    .put("device_token", deviceToken)
    .put(
      "groups",
      groups.map { registration -> registration.toJson() }.let(::JSONArray),
    )
    .put("notification_contract_version", notificationContractVersion)
    .apply {
      // replace_existing is sent only when true; otherwise the key is absent.
      if (replaceExisting) {
        put("replace_existing", true)
      }
    }
    .put("signature", signature)
}

internal fun GroupsFastFeedRegistration.toJson(): JSONObject {
  return JSONObject()
    .put("group_id", groupId)
    .put("last_seq", lastSeq)
    .put("notification_enabled", notificationEnabled)
}

internal fun GroupsFastFeedSyncRequest.toJson(): JSONObject {
  return JSONObject()
    .put("wallet", wallet)
    .put("device_id", deviceId)
    .put("groups", groups.map { registration -> registration.toJson() }.let(::JSONArray))
    .put("limit", limit.coerceIn(1, 500))
    .put("signature", signature)
}

/**
 * wait_timeout_ms uses the same 0..25_000 clamp as the read timeout computed in wait, so the
 * client keeps reading longer than the server is asked to hold.
 */
internal fun GroupsFastFeedWaitRequest.toJson(): JSONObject {
  return JSONObject()
    .put("wallet", wallet)
    .put("device_id", deviceId)
    .put("groups", groups.map { registration -> registration.toJson() }.let(::JSONArray))
    .put("limit", limit.coerceIn(1, 500))
    .put("wait_timeout_ms", waitTimeoutMillis.coerceIn(0L, 25_000L))
    .put("signature", signature)
}

internal fun GroupsFastFeedSyncGroupRequest.toJson(): JSONObject {
  return JSONObject()
    .put("group_id", groupId)
    .put("after_seq", afterSeq)
    .apply {
      // since_created_at_millis is omitted when null.
      sinceCreatedAtMillis?.let { put("since_created_at_millis", it) }
    }
}

internal fun GroupsFastFeedAckRequest.toJson(): JSONObject {
  return JSONObject()
    .put("wallet", wallet)
    .put("device_id", deviceId)
    .put("group_id", groupId)
    .put("last_received_seq", lastReceivedSeq)
    .put("last_decrypted_seq", lastDecryptedSeq)
    .put("signature", signature)
}

internal fun GroupsFastFeedPublicDefaultsRequest.toJson(): JSONObject {
  return JSONObject()
    .put("wallet", wallet)
    .put("device_id", deviceId)
    .put("signature", signature)
}

internal fun GroupsFastFeedRequesterPushRegistration.toJson(): JSONObject {
  return JSONObject()
    .put("provider", provider)
    .put("device_token", deviceToken)
    .put("notification_contract_version", notificationContractVersion)
}

internal fun GroupsFastFeedJoinPreviewRequest.toJson(): JSONObject {
  return JSONObject()
    .put("join_code", joinCode)
    .put("signature", signature)
    .apply {
      // wallet and device_id are trimmed and left out when null or blank.
      wallet?.trim()?.takeIf { it.isNotEmpty() }?.let { put("wallet", it) }
      deviceId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("device_id", it) }
    }
}

internal fun GroupsFastFeedJoinRequest.toJson(): JSONObject {
  return JSONObject()
    .put("join_code", joinCode)
    .put("join_request_event", joinRequestEvent)
    .put("wallet", wallet)
    .put("device_id", deviceId)
    .apply {
      // requester_push is nested only when present.
      requesterPush?.let { put("requester_push", it.toJson()) }
    }
    .put("signature", signature)
}

internal fun GroupsFastFeedListJoinRequestsRequest.toJson(): JSONObject {
  return JSONObject()
    .put("group_id", groupId)
    .put("wallet", wallet)
    .put("device_id", deviceId)
    .put("signature", signature)
    .apply {
      state?.trim()?.takeIf { it.isNotEmpty() }?.let { put("state", it) }
      // state is trimmed and dropped when blank. limit is clamped to 1..200, a tighter range than
      // the 1..500 used for sync and wait.
      limit?.let { put("limit", it.coerceIn(1, 200)) }
    }
}

internal fun GroupsFastFeedUpdateJoinRequestStateRequest.toJson(): JSONObject {
  return JSONObject()
    .put("group_id", groupId)
    .put("request_id", requestId)
    .put("state", state)
    .put("wallet", wallet)
    .put("device_id", deviceId)
    .put("signature", signature)
}

internal fun GroupsFastFeedJoinRevokeRequest.toJson(): JSONObject {
  return JSONObject()
    .put("group_id", groupId)
    .put("join_code_id", joinCodeId)
    .put("wallet", wallet)
    .put("device_id", deviceId)
    .put("signature", signature)
}

/**
 * SocketTimeoutException is itself an InterruptedIOException, so its branch must come first or
 * timeouts would fall into the non-retryable interrupt case. API errors retry only on 408, 429 and
 * 5xx, so a 404 or 401 is rethrown at once.
 */
internal fun isRetryableGroupsFastFeedNetworkFailure(error: IOException): Boolean {
  return when (error) {
    is SocketTimeoutException -> true
    is GroupsFastFeedApiException -> {
      val statusCode = error.statusCode
      statusCode == 408 || statusCode == 429 || statusCode in 500..599
    }
    is InterruptedIOException -> false
    else -> {
      // Failures without a recognizable HTTP status are treated as transient.
      val statusCode = error.message.orEmpty().httpStatusCodeOrNull()
      // Example: a message containing "HTTP 404" gives 404 and is not retried, while "Connection
      // reset" has no status and is retried.
      statusCode == null ||
        statusCode == 408 ||
        statusCode == 429 ||
        statusCode in 500..599
    }
  }
}

/**
 * Finds the first three-digit code after the word HTTP, ignoring case. The word boundaries stop it
 * matching inside longer tokens or numbers.
 */
private fun String.httpStatusCodeOrNull(): Int? =
  Regex("""\bHTTP\s+(\d{3})\b""", RegexOption.IGNORE_CASE)
    .find(this)
    ?.groupValues
    ?.getOrNull(1)
    ?.toIntOrNull()

internal fun JSONArray.toSyncedGroups(): List<GroupsFastFeedSyncedGroup> {
  return buildList {
    for (index in 0 until length()) {
      // Entries that are not objects are skipped. An object without group_id throws, which aborts
      // the whole list.
      val item = optJSONObject(index) ?: continue
      add(
        GroupsFastFeedSyncedGroup(
          groupId = item.getString("group_id"),
          latestSeq = item.optLong("latest_seq", 0L),
          hasMore = item.optBoolean("has_more", false),
          events = item.optJSONArray("events")?.let { events ->
            buildList {
              for (eventIndex in 0 until events.length()) {
                // Non-object events are dropped, and the rest keep their order.
                events.optJSONObject(eventIndex)?.let(::add)
              }
            }
          }.orEmpty(),
          nextAfterSeq = item.optLongOrNull("next_after_seq"),
        ),
      )
    }
  }
}

internal fun JSONArray.toPublicDefaultGroups(): List<GroupsFastFeedPublicDefaultGroup> {
  return buildList {
    for (index in 0 until length()) {
      // title, owner_wallet, created_event_id, epoch_id and epoch_key_base64_url are required;
      // transport and admission mode fall back to optString's empty result.
      val item = optJSONObject(index) ?: continue
      add(
        GroupsFastFeedPublicDefaultGroup(
          groupId = item.getString("group_id"),
          title = item.getString("title"),
          ownerWallet = item.getString("owner_wallet"),
          ownerDomain = item.optString("owner_domain").trim().ifEmpty { null },
          createdEventId = item.getString("created_event_id"),
          createdAtMillis = item.optLong("created_at_millis", 0L),
          epochId = item.getString("epoch_id"),
          membershipVersion = item.optInt("membership_version", 0),
          epochKeyBase64Url = item.getString("epoch_key_base64_url"),
          defaultTransport = item.optString("default_transport"),
          admissionMode = item.optString("admission_mode"),
          memberCountHint = item.optInt("member_count_hint", 0),
          latestSeq = item.optLong("latest_seq", 0L),
        ),
      )
    }
  }
}

internal fun JSONArray.toJoinRequestSummaries(): List<GroupsFastFeedJoinRequestSummary> {
  return buildList {
    for (index in 0 until length()) {
      // A missing join_request_event becomes an empty object, so that field is never null.
      val item = optJSONObject(index) ?: continue
      add(
        GroupsFastFeedJoinRequestSummary(
          requestId = item.getString("request_id"),
          joinCodeId = item.getString("join_code_id"),
          requesterWallet = item.getString("requester_wallet"),
          requesterDeviceId = item.getString("requester_device_id"),
          state = item.getString("state"),
          createdAtMillis = item.optLong("created_at_millis", 0L),
          updatedAtMillis = item.optLong("updated_at_millis", 0L),
          joinRequestEvent = item.optJSONObject("join_request_event") ?: JSONObject(),
        ),
      )
    }
  }
}

/**
 * Tells absent or JSON-null values apart from 0, which optLong alone would return.
 */
internal fun JSONObject.optLongOrNull(name: String): Long? =
  if (has(name) && !isNull(name)) optLong(name) else null

/**
 * Any parse failure, including an empty or HTML body, yields null, so the error path falls back to
 * its http_<status> code.
 */
internal fun String.parseJsonOrNull(): JSONObject? = runCatching { JSONObject(this) }.getOrNull()
