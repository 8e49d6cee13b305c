package com.alnemex.android.protocol

import com.alnemex.android.db.GroupV2EpochKeyEntity
import java.util.UUID
import org.json.JSONObject

/**
 * Ids are trimmed before storage; storedAtMillis is stamped at conversion time, not taken from the
 * key.
 */
internal fun AlneMexGroupsV2EpochKey.toEntity(): GroupV2EpochKeyEntity = GroupV2EpochKeyEntity(
    groupId = groupId.trim(),
    epochId = epochId.trim(),
    membershipVersion = membershipVersion,
    keyBase64Url = keyBase64Url,
    createdAtMillis = createdAtMillis,
    storedAtMillis = System.currentTimeMillis(),
)

/**
 * Drops storedAtMillis; ids come back exactly as stored.
 */
internal fun GroupV2EpochKeyEntity.toEpochKey(): AlneMexGroupsV2EpochKey = AlneMexGroupsV2EpochKey(
    groupId = groupId,
    epochId = epochId,
    membershipVersion = membershipVersion,
    keyBase64Url = keyBase64Url,
    createdAtMillis = createdAtMillis,
)

/**
 * Ignores storedAtMillis, so the same key stored at different times still compares equal.
 */
private fun GroupV2EpochKeyEntity.samePersistedEpochKeyAs(other: GroupV2EpochKeyEntity): Boolean =
    groupId == other.groupId &&
        epochId == other.epochId &&
        membershipVersion == other.membershipVersion &&
        keyBase64Url == other.keyBase64Url &&
        createdAtMillis == other.createdAtMillis

// Ids are compared trimmed, matching how toEntity() persists them.
private fun AlneMexGroupsV2EpochKey.samePersistedEpochKeyAs(other: AlneMexGroupsV2EpochKey): Boolean =
    groupId.trim() == other.groupId.trim() &&
        epochId.trim() == other.epochId.trim() &&
        membershipVersion == other.membershipVersion &&
        keyBase64Url == other.keyBase64Url &&
        createdAtMillis == other.createdAtMillis

internal fun AlneMexGroupsV2EpochKey.toJson(): JSONObject = JSONObject()
    .put("groupId", groupId)
    .put("epochId", epochId)
    .put("membershipVersion", membershipVersion)
    .put("keyBase64Url", keyBase64Url)
    .put("createdAtMillis", createdAtMillis)

// Returns null when a required field is missing or malformed.
internal fun AlneMexGroupsV2EpochKey.Companion.fromJson(json: JSONObject): AlneMexGroupsV2EpochKey? = runCatching {
    // A missing createdAtMillis defaults to parse time, so two parses of the same JSON can differ.
    AlneMexGroupsV2EpochKey(
        groupId = json.getString("groupId"),
        epochId = json.getString("epochId"),
        membershipVersion = json.getInt("membershipVersion"),
        keyBase64Url = json.getString("keyBase64Url"),
        createdAtMillis = json.optLong("createdAtMillis", System.currentTimeMillis()),
    )
}.getOrNull()

/**
 * Prefix plus a lowercase random UUID gives 39 characters: "ge_" followed by 36.
 */
fun AlneMexGroupsV2Event.Companion.newMessageEventId(): String = "ge_${UUID.randomUUID().toString().lowercase()}"

fun AlneMexGroupsV2Event.Companion.newMessageId(): String = "gm_${UUID.randomUUID().toString().lowercase()}"

// Trimmed value, or null when the key is absent, null or blank.
internal fun JSONObject.cleanString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

// Positive value, or null when the key is absent, null or not positive.
internal fun JSONObject.optLongOrNull(key: String): Long? =
    if (!has(key) || isNull(key)) null else optLong(key).takeIf { it > 0L }
