package com.alnemex.android.protocol

import org.json.JSONObject

/**
 * Every property reads the wrapped JSON on each access and nothing is cached, so later changes to
 * json show up in every getter.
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

    fun isGroupsV2Event(): Boolean =
        json.optInt("version", 0) == 2 &&
            type.startsWith("group_") &&
            type.endsWith("_v2") &&
            groupId.isNotBlank() &&
            eventId.isNotBlank()

    // The hashed form leaves out the hash and signature and blanks the server-assigned sequence.
    fun canonicalPreimage(): String =
        JSONObject(json.toString()).apply {
            remove("event_hash")
            remove("signature")
            // Builders hash with server_seq already null, so blanking it here rebuilds the signed
            // form after the server fills in a sequence. An event without the key is hashed
            // without it.
            if (has("server_seq")) {
                put("server_seq", JSONObject.NULL)
            }
        }.let(AlneMexGroupsV2CanonicalJson::encode)

    fun computedEventHash(): String =
        Hashing.sha256Hex(canonicalPreimage())

    /**
     * An event with no event_hash never matches, because a null never equals the computed string.
     */
    fun eventHashMatches(): Boolean =
        declaredEventHash == computedEventHash()

    /**
     * Compares canonical encodings, so events with the same fields in a different key order are
     * equal. hashCode uses the same encoding to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean =
        other is AlneMexGroupsV2Event &&
            AlneMexGroupsV2CanonicalJson.encode(json) == AlneMexGroupsV2CanonicalJson.encode(other.json)

    override fun hashCode(): Int =
        AlneMexGroupsV2CanonicalJson.encode(json).hashCode()

    companion object {
        // Returns null instead of throwing for text that is not a JSON object. It does not check
        // isGroupsV2Event.
        fun parse(rawJson: String): AlneMexGroupsV2Event? =
            runCatching { AlneMexGroupsV2Event(JSONObject(rawJson)) }.getOrNull()
    }
}
