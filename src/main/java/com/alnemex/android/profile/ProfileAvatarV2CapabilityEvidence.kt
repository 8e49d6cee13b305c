/*
 * Holds one item of avatar-v2 capability evidence about a peer, converts it to and from a JSON
 * object, and gives it a total order for picking which evidence wins. fromJson checks each field
 * and throws IllegalArgumentException on a bad value; org.json throws JSONException on a missing
 * or mistyped key. toJson writes the same keys back and always includes source.
 * validatedOpaqueInstanceId is the shared check for instance identifiers.
 */
package com.alnemex.android.profile

import org.json.JSONObject

/**
 * Avatar-v2 capability evidence for a peer. [compareAuthorityOrder] orders by
 * [sentAtMillis] first, then source rank, before comparing identifiers.
 */
internal data class ProfileAvatarV2CapabilityEvidence(
    val sentAtMillis: Long,
    val capabilityInstanceId: String,
    val capabilityExpiresAtMillis: Long,
    val advertisesExactCapability: Boolean,
    val capabilitiesDigest: String,
    val source: ProfileAvatarV2CapabilityEvidenceSource,
) {
    /**
     * Ties on send time fall to authority rank, where a lower rank compares smaller. Later ties
     * fall to lexical id, then expiry, then digest, so evidence compares as 0 only when all five
     * fields match. Example: with equal sentAtMillis, PositiveControl (rank 0) against NegativeAck
     * (rank 2) gives a negative result.
     */
    fun compareAuthorityOrder(other: ProfileAvatarV2CapabilityEvidence): Int =
        sentAtMillis.compareTo(other.sentAtMillis).takeIf { it != 0 }
            ?: source.authorityRank.compareTo(other.source.authorityRank).takeIf { it != 0 }
            ?: capabilityInstanceId.compareTo(other.capabilityInstanceId).takeIf { it != 0 }
            ?: capabilityExpiresAtMillis.compareTo(other.capabilityExpiresAtMillis).takeIf { it != 0 }
            ?: capabilitiesDigest.compareTo(other.capabilitiesDigest)

    fun toJson(): JSONObject = JSONObject()
        .put(SENT_AT_MILLIS, sentAtMillis)
        .put(CAPABILITY_INSTANCE_ID, capabilityInstanceId)
        .put(CAPABILITY_EXPIRES_AT_MILLIS, capabilityExpiresAtMillis)
        .put(ADVERTISES_EXACT_CAPABILITY, advertisesExactCapability)
        .put(CAPABILITIES_DIGEST, capabilitiesDigest)
        .put(SOURCE, source.wireValue)

    companion object {
        fun fromJson(json: JSONObject): ProfileAvatarV2CapabilityEvidence {
            val sentAtMillis = json.getLong(SENT_AT_MILLIS)
            // Zero or negative timestamps are rejected here and at the expiry check below.
            require(sentAtMillis > 0L)
            val capabilityInstanceId = validatedOpaqueInstanceId(json.getString(CAPABILITY_INSTANCE_ID))
                ?: throw IllegalArgumentException("Required value was null.")
            val capabilityExpiresAtMillis = json.getLong(CAPABILITY_EXPIRES_AT_MILLIS)
            require(capabilityExpiresAtMillis > 0L)
            val advertisesExactCapability = json.getBoolean(ADVERTISES_EXACT_CAPABILITY)
            val capabilitiesDigest = json.getString(CAPABILITIES_DIGEST)
            // The digest must be exactly 64 lowercase hex characters, or exactly the
            // legacy-positive-record marker.
            require(capabilitiesDigest.matches(Regex("^[0-9a-f]{64}$")) ||
                capabilitiesDigest == "legacy-positive-record")

            // A present but unknown source value is rejected. A missing source is inferred from
            // the exact-capability flag, with true giving PositiveAck and false giving
            // NegativeAck.
            val source = if (json.has(SOURCE)) {
                ProfileAvatarV2CapabilityEvidenceSource.fromWireValue(json.getString(SOURCE))
                    ?: throw IllegalArgumentException("Required value was null.")
            } else if (json.getBoolean(ADVERTISES_EXACT_CAPABILITY)) {
                ProfileAvatarV2CapabilityEvidenceSource.PositiveAck
            } else {
                ProfileAvatarV2CapabilityEvidenceSource.NegativeAck
            }
            return ProfileAvatarV2CapabilityEvidence(
                sentAtMillis = sentAtMillis,
                capabilityInstanceId = capabilityInstanceId,
                capabilityExpiresAtMillis = capabilityExpiresAtMillis,
                advertisesExactCapability = advertisesExactCapability,
                capabilitiesDigest = capabilitiesDigest,
                source = source,
            )
        }

        private const val SENT_AT_MILLIS = "sent_at_millis"
        private const val CAPABILITY_INSTANCE_ID = "capability_instance_id"
        private const val CAPABILITY_EXPIRES_AT_MILLIS = "capability_expires_at_millis"
        private const val ADVERTISES_EXACT_CAPABILITY = "advertises_exact_capability"
        private const val CAPABILITIES_DIGEST = "capabilities_digest"
        private const val SOURCE = "source"
    }
}

/**
 * Returns the value unchanged when it is non-empty, at most 128 UTF-8 bytes, without leading or
 * trailing whitespace as trim defines it, and free of ISO control characters; otherwise returns
 * null. The limit counts bytes, not chars, so 43 three-byte characters (129 bytes) fail.
 */
internal fun validatedOpaqueInstanceId(value: String): String? {
    if (value.isEmpty() ||
        value.toByteArray(Charsets.UTF_8).size > 128 ||
        value != value.trim() ||
        value.any(Char::isISOControl)
    ) {
        return null
    }
    return value
}
