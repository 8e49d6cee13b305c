/*
 * Builds the canonical JSON for a contact bootstrap. It holds the claimant's address, display name
 * and public key, plus a nested signed create request.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class DirectInviteContactBootstrapV1(
    val claimantAddress: String,
    val claimantDisplayName: String,
    val claimantPublicKey: String,
    val protocolVersion: Int = 1,
    val signedCreate: DirectInviteCreateRequestV1,
    val type: String = "direct_invite_contact_bootstrap_v1",
) {
    fun canonicalJson(): String = DirectInviteJson.canonicalObject(toJson())

    /**
     * signed_create is filled by parsing signedCreate.canonicalJson() back into a JSONObject, so
     * the nested value comes from that canonical string.
     */
    internal fun toJson(): JSONObject =
        JSONObject()
            .put("claimant_address", claimantAddress)
            .put("claimant_display_name", claimantDisplayName)
            .put("claimant_public_key", claimantPublicKey)
            .put("protocol_version", protocolVersion)
            .put("signed_create", JSONObject(signedCreate.canonicalJson()))
            .put("type", type)
}
