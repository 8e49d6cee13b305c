/*
 * Holds a version 1 direct invite and renders it as a JSON object through
 * DirectInviteJson.canonicalObject.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class DirectInviteCapabilityV1(
    val consent: String = "mutual_contact_after_claim_receipt",
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val inviteId: String,
    val ownerAddress: String,
    val ownerDisplayName: String,
    val ownerPublicKey: String,
    val protocolVersion: Int = 1,
    val purpose: String = "direct_invite_v1",
) {
    /**
     * Keys are snake_case and added in alphabetical order. Every field is written, including the
     * defaults for consent, protocol_version and purpose, and no value is validated here.
     */
    fun canonicalJson(): String =
        DirectInviteJson.canonicalObject(
            JSONObject()
                .put("consent", consent)
                .put("created_at_millis", createdAtMillis)
                .put("expires_at_millis", expiresAtMillis)
                .put("invite_id", inviteId)
                .put("owner_address", ownerAddress)
                .put("owner_display_name", ownerDisplayName)
                .put("owner_public_key", ownerPublicKey)
                .put("protocol_version", protocolVersion)
                .put("purpose", purpose),
        )
}
