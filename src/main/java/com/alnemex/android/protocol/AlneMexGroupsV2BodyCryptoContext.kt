/*
 * Names the group event a body belongs to and turns those fields into the associated data used by
 * body encryption.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class AlneMexGroupsV2BodyCryptoContext(
    val groupId: String,
    val eventId: String,
    val epochId: String,
    val membershipVersion: Int,
    val bodyKind: String
) {
    /**
     * Rebuilt on each access from keys listed alphabetically and passed through the canonical JSON
     * encoder, so equal field values give equal AAD bytes on both sides.
     */
    val aadString: String
        get() {
            return AlneMexGroupsV2CanonicalJson.encode(
                value = JSONObject()
                    .put("body_kind", bodyKind)
                    .put("epoch_id", epochId)
                    .put("event_id", eventId)
                    .put("group_id", groupId)
                    .put("membership_version", membershipVersion)
            )
        }

    val aadBytes: ByteArray
        get() = aadString.toByteArray(Charsets.UTF_8)
}
