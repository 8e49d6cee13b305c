/*
 * Wraps one Groups v2 event as a JSON object and reads its fields on demand, turning blank strings
 * and non-positive numbers into null or empty values through cleanString and optLongOrNull.
 * Integrity checking runs canonicalPreimage, then computedEventHash, then compares the result with
 * the declared event_hash. Epoch keys are converted here between their protocol form, their
 * database entity and a camelCase JSON form, and new event and message ids get random prefixed
 * values.
 */
package com.alnemex.android.protocol

import org.json.JSONObject
import com.alnemex.android.db.GroupV2EpochKeyEntity
import java.util.UUID

/**
 * Every getter reads json at call time, so nothing is cached and later edits to json show up in
 * the properties, the hash and equality alike.
 */
class AlneMexGroupsV2Event(
    val json: JSONObject
) {
    val type: String
        get() = json.cleanString("type").orEmpty()

    val groupId: String
        get() = json.cleanString("group_id").orEmpty()

    val eventId: String
        get() = json.cleanString("event_id").orEmpty()

    val epochId: String?
        get() = json.cleanString("epoch_id")

    val bodyKind: String?
        get() = json.cleanString("body_kind")

    val senderWallet: String?
        get() = json.cleanString("sender_wallet")?.lowercase()

    val senderDeviceId: String?
        get() = json.cleanString("sender_device_id")

    val createdAtMillis: Long?
        get() = json.optLongOrNull("created_at_millis")

    /**
     * A membership_version of 0, which the codec accepts as an Int, reads back as null here
     * because optLongOrNull keeps only positive values.
     */
    val membershipVersion: Long?
        get() = json.optLongOrNull("membership_version")

    val serverSeq: Long?
        get() = json.optLongOrNull("server_seq")

    val declaredEventHash: String?
        get() = json.cleanString("event_hash")?.lowercase()

    val signature: AlneMexGroupsV2Signature?
        get() = AlneMexGroupsV2Signature.fromJson(json.optJSONObject("signature"))

    val bodyCiphertext: AlneMexGroupsV2BodyCiphertext?
        get() = AlneMexGroupsV2BodyCiphertext.fromJson(json.optJSONObject("body_ciphertext"))

    /**
     * A missing version reads as 0 and fails. For example, type "group_msg_v2" with version 2 and
     * non-blank group and event ids passes, while "group_msg" or version 1 does not.
     */
    fun isGroupsV2Event(): Boolean =
        json.optInt("version", 0) == 2 &&
            type.startsWith("group_") &&
            type.endsWith("_v2") &&
            groupId.isNotBlank() &&
            eventId.isNotBlank()

    // The hashed form leaves out the hash and signature and blanks the server-assigned sequence.
    fun canonicalPreimage(): String =
        JSONObject(json.toString()).apply {
            // Works on a copy parsed from json's text, so the event itself keeps its hash and
            // signature.
            remove("event_hash")
            remove("signature")
            // server_seq is blanked only when present, so an event built with server_seq null and
            // later given a sequence still yields the preimage it was signed over.
            if (has("server_seq")) {
                put("server_seq", JSONObject.NULL)
            }
        }.let(AlneMexGroupsV2CanonicalJson::encode)

    fun computedEventHash(): String =
        Hashing.sha256Hex(canonicalPreimage())

    /**
     * A missing event_hash gives null, which never equals the computed string, so such events fail
     * the check.
     */
    fun eventHashMatches(): Boolean =
        declaredEventHash == computedEventHash()

    /**
     * Equality covers the whole object, including event_hash, signature and server_seq, so two
     * copies of one event differ when only one carries a server sequence. hashCode uses the same
     * encoding and stays consistent with equals.
     */
    override fun equals(other: Any?): Boolean =
        other is AlneMexGroupsV2Event &&
            AlneMexGroupsV2CanonicalJson.encode(json) == AlneMexGroupsV2CanonicalJson.encode(other.json)

    override fun hashCode(): Int =
        AlneMexGroupsV2CanonicalJson.encode(json).hashCode()

    companion object {
        // Returns null only when the text is not a JSON object; Groups v2 events and any other
        // objects are accepted alike.
        fun parse(rawJson: String): AlneMexGroupsV2Event? =
            runCatching { AlneMexGroupsV2Event(JSONObject(rawJson)) }.getOrNull()
    }
}

/**
 * Ids are trimmed before storage; updatedAtMillis is stamped at conversion time, not taken from the
 * key.
 */
internal fun AlneMexGroupsV2EpochKey.toEntity(): GroupV2EpochKeyEntity = GroupV2EpochKeyEntity(
    groupId = groupId.trim(),
    epochId = epochId.trim(),
    membershipVersion = membershipVersion,
    keyBase64Url = keyBase64Url,
    createdAtMillis = createdAtMillis,
    updatedAtMillis = System.currentTimeMillis(),
)

/**
 * Drops updatedAtMillis; ids come back exactly as stored.
 */
internal fun GroupV2EpochKeyEntity.toEpochKey(): AlneMexGroupsV2EpochKey = AlneMexGroupsV2EpochKey(
    groupId = groupId,
    epochId = epochId,
    membershipVersion = membershipVersion,
    keyBase64Url = keyBase64Url,
    createdAtMillis = createdAtMillis,
)

/**
 * Ignores updatedAtMillis, so the same key stored at different times still compares equal.
 */
internal fun GroupV2EpochKeyEntity.samePersistedEpochKeyAs(other: GroupV2EpochKeyEntity): Boolean =
    groupId == other.groupId &&
        epochId == other.epochId &&
        membershipVersion == other.membershipVersion &&
        keyBase64Url == other.keyBase64Url &&
        createdAtMillis == other.createdAtMillis

// Ids are compared trimmed, matching how toEntity() persists them.
internal fun AlneMexGroupsV2EpochKey.samePersistedEpochKeyAs(other: AlneMexGroupsV2EpochKey): Boolean =
    groupId.trim() == other.groupId.trim() &&
        epochId.trim() == other.epochId.trim() &&
        membershipVersion == other.membershipVersion &&
        keyBase64Url == other.keyBase64Url &&
        createdAtMillis == other.createdAtMillis

/**
 * Uses the same camelCase keys that fromJson reads, unlike the snake_case event fields.
 */
internal fun AlneMexGroupsV2EpochKey.toJson(): JSONObject = JSONObject()
    .put("groupId", groupId)
    .put("epochId", epochId)
    .put("membershipVersion", membershipVersion)
    .put("keyBase64Url", keyBase64Url)
    .put("createdAtMillis", createdAtMillis)

// Returns null when a required field is missing or malformed.
internal fun AlneMexGroupsV2EpochKey.Companion.fromJson(json: JSONObject): AlneMexGroupsV2EpochKey? = runCatching {
    // getInt rejects a missing or non-numeric membershipVersion, but a missing createdAtMillis
    // falls back to the current time, so two parses of such JSON can give keys that
    // samePersistedEpochKeyAs tells apart.
    AlneMexGroupsV2EpochKey(
        groupId = json.getString("groupId"),
        epochId = json.getString("epochId"),
        membershipVersion = json.getInt("membershipVersion"),
        keyBase64Url = json.getString("keyBase64Url"),
        createdAtMillis = json.optLong("createdAtMillis", System.currentTimeMillis()),
    )
}.getOrNull()

/**
 * Yields "ge_" followed by a lowercase 36-character UUID, 39 characters in all; newMessageId
 * differs only in its "gm_" prefix.
 */
fun AlneMexGroupsV2Event.Companion.newMessageEventId(): String = "ge_${UUID.randomUUID().toString().lowercase()}"

fun AlneMexGroupsV2Event.Companion.newMessageId(): String = "gm_${UUID.randomUUID().toString().lowercase()}"

// Trimmed value, or null when the key is absent, null or blank.
internal fun JSONObject.cleanString(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }

// Positive value, or null when the key is absent, null or not positive.
internal fun JSONObject.optLongOrNull(key: String): Long? =
    if (!has(key) || isNull(key)) null else optLong(key).takeIf { it > 0L }
