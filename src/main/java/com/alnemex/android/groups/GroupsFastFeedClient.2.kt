package com.alnemex.android.groups

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field has a default, so an empty object gives 0 groups, 0 expiry and not rejected.
 */
internal fun JSONObject.toGroupsFastFeedRegisterResult(): GroupsFastFeedRegisterResult {
  return GroupsFastFeedRegisterResult(
    optInt("registered_groups", 0),
    optLong("expires_at_millis", 0L),
    optBoolean("token_rejected", false),
  )
}

/**
 * getBoolean and getString throw JSONException when ok, status, group_id or request_id is missing,
 * so the whole result fails to parse.
 */
internal fun JSONObject.toGroupsFastFeedJoinResult(): GroupsFastFeedJoinResult {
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
      // The key is sent only when true and left out otherwise.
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
      // A blank or whitespace-only wallet or device id is left out, and other values are sent
      // trimmed.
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
      // When a limit is given it is clamped to 1..200, and null leaves the key out.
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
 * SocketTimeoutException is a subclass of InterruptedIOException, so its branch must stay above
 * the InterruptedIOException one or timeouts would stop being retried. Retryable statuses are 408,
 * 429 and 500 to 599; any other 4xx is final.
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
      // A message with no parsable status counts as retryable. For example, "connection reset"
      // gives true and "HTTP 404 Not Found" gives false.
      statusCode == null ||
        statusCode == 408 ||
        statusCode == 429 ||
        statusCode in 500..599
    }
  }
}

/**
 * The match needs whitespace right after "HTTP" and exactly three digits. "HTTP 503" yields 503,
 * but "HTTP/1.1 503" yields null.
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
      // Non-object entries are skipped, but an entry without group_id throws and aborts the whole
      // list.
      val item = optJSONObject(index) ?: continue
      add(
        GroupsFastFeedSyncedGroup(
          groupId = item.getString("group_id"),
          latestSeq = item.optLong("latest_seq", 0L),
          hasMore = item.optBoolean("has_more", false),
          events = item.optJSONArray("events")?.let { events ->
            buildList {
              for (eventIndex in 0 until events.length()) {
                // Non-object events are dropped silently, and a missing events array gives an
                // empty list.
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
 * Returns null for a missing key or a JSON null, so callers can tell it apart from 0.
 */
internal fun JSONObject.optLongOrNull(name: String): Long? =
  if (has(name) && !isNull(name)) optLong(name) else null

/**
 * Any parse failure, including malformed text, returns null instead of throwing.
 */
internal fun String.parseJsonOrNull(): JSONObject? = runCatching { JSONObject(this) }.getOrNull()
