/*
 * Stateless helpers for the groups fast feed: they classify event types, turn a group metadata
 * descriptor into a join code, and decide from a participant row's last update whether a backlog
 * event is blocked or may be skipped. They also map stored feed events, cursors and local group
 * state between domain objects, database entities and JSON. Each JSON writer has a matching
 * `...OrNull` reader, and the readers return null instead of throwing on malformed or incomplete
 * input. Outbound join requests are rebuilt from state snapshots and kept only if
 * `hasValidImmutableJoinEvent` accepts them; the retry compatibility check applies the same gate
 * to both sides.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupFastFeedCursorEntity
import com.alnemex.android.db.GroupFastFeedEventEntity
import com.alnemex.android.db.GroupFastFeedJoinRequestEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.StateSnapshotEntity
import com.alnemex.android.protocol.AlneMexGroupsV2Base64Url
import com.alnemex.android.protocol.AlneMexGroupsV2Event
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import org.json.JSONObject
import java.util.Locale

/**
 * Matching is exact and case-sensitive, so only these three literal type strings count as
 * metadata-only.
 */
fun isGroupsFastFeedMetadataOnlyEventType(type: String): Boolean {
    return type == "group_create_v2" ||
            type == "group_epoch_v2" ||
            type == "group_join_code_v2"
}

internal fun AlneMexGroupsV2Event.isFastFeedMetadataOnlyEvent(): Boolean =
    isGroupsFastFeedMetadataOnlyEventType(type)

/**
 * The code is the last path segment of `web_url` with any query removed, e.g. "j/AbC12?s=1" gives
 * "AbC12". A URL with no '/' gives "" here, and so does one ending in '/' or '?', so those cases
 * fall through to encoding the descriptor.
 */
internal fun joinCodeFromMetadataDescriptor(descriptor: JSONObject): String {
    descriptor.optStringOrNull("web_url")?.let { url ->
        url.substringAfterLast('/', "")
            .substringBefore('?')
            .trim()
            .takeIf(String::isNotEmpty)
            ?.let { return it }
    }
    // Without a usable web URL, the whole descriptor is encoded into the code.
    val descriptorBytes = descriptor.toString().toByteArray(Charsets.UTF_8)
    // The result depends on the exact text of `descriptor.toString()`, so the same fields in a
    // different key order may give a different code.
    return "kgjoin1_" + AlneMexGroupsV2Base64Url.encode(descriptorBytes)
}

/**
 * Trimming and lowercasing first means " Left " and "REMOVED" also count as terminal.
 */
internal fun isTerminalGroupsFastFeedSelfMembershipState(state: String): Boolean {
    return state.trim()
        .lowercase(Locale.ROOT) in setOf("left", "declined", "removed")
}

internal fun GroupParticipantEntity.blocksFastFeedEvent(
    event: AlneMexGroupsV2Event,
    walletAddress: String
): Boolean {
    // Events up to this row's last update are not blocked; later ones are,
    // unless they are the local wallet's own join.
    val eventCreatedAtMillis = event.createdAtMillis
    // An event at exactly the row's update time passes, e.g. update 1000 and event 1000. An event
    // at 1001 is blocked, and so is one with no timestamp.
    if (eventCreatedAtMillis != null && eventCreatedAtMillis <= updatedAtMillis) {
        return false
    }
    val localWallet = walletAddress.trim().lowercase(Locale.ROOT)
    // A null sender never equals the local wallet, so such an event stays blocked.
    val senderWallet = event.senderWallet?.trim()?.lowercase(Locale.ROOT)
    return !(event.type == "group_join_v2" &&
            senderWallet == localWallet)
}

/**
 * This is the inverse time rule of `blocksFastFeedEvent`: only events with a timestamp at or
 * before the row's update may be skipped, and the local wallet's own join is never skipped.
 */
internal fun GroupParticipantEntity.canSkipUndecryptableBacklogEvent(
    event: AlneMexGroupsV2Event,
    walletAddress: String
): Boolean {
    val eventCreatedAtMillis = event.createdAtMillis ?: return false
    if (eventCreatedAtMillis > updatedAtMillis) {
        return false
    }
    val localWallet = walletAddress.trim().lowercase(Locale.ROOT)
    val senderWallet = event.senderWallet?.trim()?.lowercase(Locale.ROOT)
    return !(event.type == "group_join_v2" &&
            senderWallet == localWallet)
}

/**
 * Applies the same rule as `canSkipUndecryptableBacklogEvent` to raw text that could not be read
 * as an event. Unparseable JSON, or a `created_at_millis` that is missing or not positive, means
 * the event cannot be skipped.
 */
internal fun GroupParticipantEntity.canSkipInvalidBacklogEvent(
    rawJson: String,
    walletAddress: String
): Boolean {
    val json = runCatching { JSONObject(rawJson) }.getOrNull() ?: return false
    val eventCreatedAtMillis = json.optLong("created_at_millis", 0L).takeIf { it > 0L }
        ?: return false
    if (eventCreatedAtMillis > updatedAtMillis) {
        return false
    }
    val localWallet = walletAddress.trim().lowercase(Locale.ROOT)
    val senderWallet = json.optString("sender_wallet").trim().lowercase(Locale.ROOT)
    val type = json.optString("type").trim()
    // Written in the expanded form of the `!(join && own)` test used by the two functions above.
    return type != "group_join_v2" || senderWallet != localWallet
}

/**
 * Read back by `toStoredEventOrNull`, so the key names here must stay in step with that reader.
 */
internal fun GroupsFastFeedStoredEvent.toJson(): JSONObject = JSONObject()
    .put("group_id", groupId)
    .put("event_id", eventId)
    .put("server_seq", serverSeq)
    .put("raw_json", rawJson)
    .put("received_at_millis", receivedAtMillis)
    .put("decrypted_at_millis", decryptedAtMillis)

/**
 * Read back by `toCursorOrNull`, which treats a missing `ack_failure_count` as 0.
 */
internal fun GroupsFastFeedCursor.toJson(): JSONObject = JSONObject()
    .put("group_id", groupId)
    .put("last_received_seq", lastReceivedSeq)
    .put("last_decrypted_seq", lastDecryptedSeq)
    .put("pending_ack", pendingAck)
    .put("ack_failure_count", ackFailureCount)
    .put("last_ack_attempt_at_millis", lastAckAttemptAtMillis)
    .put("updated_at_millis", updatedAtMillis)

/**
 * The domain event has no update time, so the caller supplies it; `toStoredEvent` drops it again.
 */
internal fun GroupsFastFeedStoredEvent.toEntity(
    updatedAtMillis: Long
): GroupFastFeedEventEntity = GroupFastFeedEventEntity(
    groupId = groupId,
    eventId = eventId,
    serverSeq = serverSeq,
    rawJson = rawJson,
    receivedAtMillis = receivedAtMillis,
    decryptedAtMillis = decryptedAtMillis,
    updatedAtMillis = updatedAtMillis
)

internal fun GroupFastFeedEventEntity.toStoredEvent(): GroupsFastFeedStoredEvent =
    GroupsFastFeedStoredEvent(
        groupId = groupId,
        eventId = eventId,
        serverSeq = serverSeq,
        rawJson = rawJson,
        receivedAtMillis = receivedAtMillis,
        decryptedAtMillis = decryptedAtMillis
    )

internal fun GroupsFastFeedCursor.toEntity(): GroupFastFeedCursorEntity = GroupFastFeedCursorEntity(
    groupId = groupId,
    lastReceivedSeq = lastReceivedSeq,
    lastDecryptedSeq = lastDecryptedSeq,
    pendingAck = pendingAck,
    ackFailureCount = ackFailureCount,
    lastAckAttemptAtMillis = lastAckAttemptAtMillis,
    updatedAtMillis = updatedAtMillis
)

/**
 * A field-for-field copy, the reverse of `GroupsFastFeedCursor.toEntity`.
 */
internal fun GroupFastFeedCursorEntity.toFeedCursor(): GroupsFastFeedCursor = GroupsFastFeedCursor(
    groupId = groupId,
    lastReceivedSeq = lastReceivedSeq,
    lastDecryptedSeq = lastDecryptedSeq,
    pendingAck = pendingAck,
    ackFailureCount = ackFailureCount,
    lastAckAttemptAtMillis = lastAckAttemptAtMillis,
    updatedAtMillis = updatedAtMillis
)

/**
 * Returns null if the snapshot kind differs, any required key is missing or has the wrong type, or
 * the rebuilt request fails validation.
 */
internal fun StateSnapshotEntity.toOutboundJoinRequestOrNull(): GroupFastFeedJoinRequestEntity? {
    return runCatching {
        require(kind == "groups_fast_feed_outbound_join_request_v1")
        // Shadows the snapshot's `json` property; the right-hand side still reads the snapshot
        // text.
        val json = JSONObject(json)
        // `updatedAtMillis` inside the JSON is the request's own time, while
        // `localUpdatedAtMillis` takes the snapshot row's update time.
        val entity = GroupFastFeedJoinRequestEntity(
            groupId = json.getString("group_id"),
            requestId = json.getString("request_id"),
            joinCodeId = json.getString("join_code_id"),
            requesterWallet = json.getString("requester_wallet"),
            requesterDeviceId = json.getString("requester_device_id"),
            state = json.getString("state"),
            createdAtMillis = json.getLong("created_at_millis"),
            updatedAtMillis = json.getLong("updated_at_millis"),
            joinRequestEventJson = json.getString("join_request_event_json"),
            localUpdatedAtMillis = updatedAtMillis,
            canonicalRequestId = if (json.has("canonical_request_id") &&
                !json.isNull("canonical_request_id")
            ) {
                json.getString("canonical_request_id")
            } else {
                null
            }
        )
        // Dropping invalid requests here means callers never see a snapshot whose signed event
        // disagrees with its fields.
        entity.takeIf { it.hasValidImmutableJoinEvent() }
    }.getOrNull()
}

/**
 * Both requests must pass validation and share every identity field; only the wallet is compared
 * ignoring case. Canonical ids must match only when both are set, e.g. null against "c1" is
 * compatible, but "c1" against "c2" is not.
 */
internal fun GroupFastFeedJoinRequestEntity.isCompatibleOutboundJoinRetry(
    candidate: GroupFastFeedJoinRequestEntity
): Boolean {
    return hasValidImmutableJoinEvent() && candidate.hasValidImmutableJoinEvent() &&
        groupId == candidate.groupId &&
        requestId == candidate.requestId &&
        joinCodeId == candidate.joinCodeId &&
        requesterWallet.equals(candidate.requesterWallet, ignoreCase = true) &&
        requesterDeviceId == candidate.requesterDeviceId &&
        state == candidate.state &&
        (canonicalRequestId == null || candidate.canonicalRequestId == null ||
            canonicalRequestId == candidate.canonicalRequestId)
}

/**
 * Each `require` throws on failure and `runCatching` turns that into false, so a malformed event
 * JSON or a missing signature also gives false rather than an exception.
 */
fun GroupFastFeedJoinRequestEntity.hasValidImmutableJoinEvent(): Boolean {
    return runCatching {
        // Each identifier must be non-empty and have no leading or trailing whitespace; " g1"
        // fails.
        require(groupId.isNotEmpty() && groupId == groupId.trim())
        require(requestId.isNotEmpty() && requestId == requestId.trim())
        require(joinCodeId.isNotEmpty() && joinCodeId == joinCodeId.trim())
        require(requesterWallet.isNotEmpty() && requesterWallet == requesterWallet.trim())
        require(requesterDeviceId.isNotEmpty() && requesterDeviceId == requesterDeviceId.trim())
        require(state == "outbound_pending")
        // E.g. created 1000 with updated 1000 passes; updated 999 fails.
        require(createdAtMillis > 0L && updatedAtMillis >= createdAtMillis)
        canonicalRequestId?.let {
            require(it.isNotEmpty() && it == it.trim())
        }

        // The signed event must repeat the row's fields exactly, so a tampered or mismatched row
        // is rejected.
        val root = JSONObject(joinRequestEventJson)
        val event = AlneMexGroupsV2Event(root)
        require(root.optInt("version") == 2)
        require(root.optString("type") == "group_join_request_v2")
        require(root.optString("group_id") == groupId)
        require(root.optString("request_id") == requestId)
        require(root.optString("join_code_id") == joinCodeId)
        // The row may store the wallet in any case, but the event must carry its lowercase form.
        require(root.optString("sender_wallet") == requesterWallet.lowercase(Locale.ROOT))
        require(root.optString("sender_device_id") == requesterDeviceId)
        require(root.optLong("created_at_millis") == createdAtMillis)
        require(root.optString("body_kind") == "join_request")
        require(root.optString("ciphertext") == "")
        require(event.eventHashMatches())

        // The parsed signature must equal the raw JSON fields, so parsing cannot hide a difference
        // from what was signed.
        val signature = requireNotNull(event.signature)
        val signatureJson = root.getJSONObject("signature")
        require(signatureJson.optString("algorithm") == signature.algorithm)
        require(signatureJson.optString("signer_wallet") == signature.signerWallet)
        require(signatureJson.optString("public_key_hint") == signature.publicKeyHint)
        require(signatureJson.optString("signature_hex") == signature.signatureHex)
        require(signature.algorithm == "alnemex-wallet-schnorr-v1")
        require(signature.signerWallet == requesterWallet.lowercase(Locale.ROOT))
        // The hint must be exactly 64 hex characters and the signature exactly 128; either letter
        // case is accepted.
        require(signature.publicKeyHint.isExactHex(64))
        require(signature.signatureHex.isExactHex(128))
        true
    }.getOrDefault(false)
}

/**
 * Checks length first, so an empty string passes only when `expectedLength` is 0.
 */
private fun String.isExactHex(expectedLength: Int): Boolean {
    return length == expectedLength && all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}

/**
 * Read back by `toLocalGroupStateOrNull`; the join mode is written as its wire value.
 */
internal fun GroupsFastFeedLocalGroupState.toJson(): JSONObject = JSONObject()
    .put("group_id", groupId)
    .put("title", title)
    .put("owner_wallet", ownerWallet)
    .put("epoch_id", epochId)
    .put("membership_version", membershipVersion)
    .put("created_event_id", createdEventId)
    .put("join_code_id", joinCodeId)
    .put("join_code", joinCode)
    .put("join_mode", joinMode?.wireValue)
    .put("share_url", shareUrl)
    .put("member_count_hint", memberCountHint)
    .put("created_at_millis", createdAtMillis)
    .put("updated_at_millis", updatedAtMillis)

internal fun String.toStoredEventOrNull(): GroupsFastFeedStoredEvent? {
    return runCatching {
        val json = JSONObject(this)
        GroupsFastFeedStoredEvent(
            groupId = json.getString("group_id"),
            eventId = json.getString("event_id"),
            serverSeq = json.getLong("server_seq"),
            rawJson = json.getString("raw_json"),
            receivedAtMillis = json.getLong("received_at_millis"),
            decryptedAtMillis = json.optLongOrNull("decrypted_at_millis")
        )
    }.getOrNull()
}

internal fun String.toCursorOrNull(): GroupsFastFeedCursor? {
    return runCatching {
        val json = JSONObject(this)
        GroupsFastFeedCursor(
            groupId = json.getString("group_id"),
            lastReceivedSeq = json.getLong("last_received_seq"),
            lastDecryptedSeq = json.getLong("last_decrypted_seq"),
            pendingAck = json.getBoolean("pending_ack"),
            ackFailureCount = json.optInt("ack_failure_count", 0),
            lastAckAttemptAtMillis = json.optLongOrNull("last_ack_attempt_at_millis"),
            updatedAtMillis = json.getLong("updated_at_millis")
        )
    }.getOrNull()
}

/**
 * An unknown `join_mode` wire value becomes null instead of failing the read, but a missing
 * required key makes the whole result null.
 */
internal fun String.toLocalGroupStateOrNull(): GroupsFastFeedLocalGroupState? {
    return runCatching {
        val json = JSONObject(this)
        GroupsFastFeedLocalGroupState(
            groupId = json.getString("group_id"),
            title = json.getString("title"),
            ownerWallet = json.getString("owner_wallet"),
            epochId = json.getString("epoch_id"),
            membershipVersion = json.getInt("membership_version"),
            createdEventId = json.getString("created_event_id"),
            joinCodeId = json.optStringOrNull("join_code_id"),
            joinCode = json.optStringOrNull("join_code"),
            joinMode = json.optStringOrNull("join_mode")?.let { wireValue ->
                AlneMexGroupsV2JoinAdmissionMode.values().firstOrNull { it.wireValue == wireValue }
            },
            shareUrl = json.optStringOrNull("share_url"),
            memberCountHint = json.optIntOrNull("member_count_hint"),
            createdAtMillis = json.getLong("created_at_millis"),
            updatedAtMillis = json.getLong("updated_at_millis")
        )
    }.getOrNull()
}

/**
 * A key that is present but not numeric gives `optInt`'s default of 0, not null.
 */
private fun JSONObject.optIntOrNull(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null

/**
 * The value is trimmed, and blank strings become null as well as absent or JSON-null keys.
 */
internal fun JSONObject.optStringOrNull(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).trim().takeIf(String::isNotEmpty) else null

/**
 * Only whitespace is removed; case is kept, so "G1" and "g1" stay different ids.
 */
internal fun String.normalizedGroupId(): String = trim()

/**
 * Ids are trimmed, blanks removed, duplicates dropped, then sorted, e.g. [" b", "a", "", "b"]
 * gives ["a", "b"].
 */
internal fun List<String>.normalizedDistinctGroupIds(): List<String> =
    map(String::normalizedGroupId)
        .filter(String::isNotEmpty)
        .distinct()
        .sorted()
