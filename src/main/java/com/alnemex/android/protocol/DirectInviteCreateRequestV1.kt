/*
 * Turns a direct-invite create request into JSON strings through DirectInviteJson.canonicalObject.
 * unsignedJson builds the field set that both outputs share: the unsigned string feeds the
 * signature preimage, and canonicalJson adds only the signature key on top.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class DirectInviteCreateRequestV1(
    val capabilityHash: String,
    val capabilityJson: String,
    val createRequestId: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long,
    val inviteId: String,
    val operation: String = "direct_invite_create",
    val ownerAddress: String,
    val ownerPublicKey: String,
    val protocolVersion: Int = 1,
    val signature: String,
) {
    fun unsignedCanonicalJson(): String = DirectInviteJson.canonicalObject(unsignedJson())

    /**
     * Calls unsignedJson afresh, so adding the signature here never leaks into the unsigned form
     * used for signing.
     */
    fun canonicalJson(): String =
        DirectInviteJson.canonicalObject(unsignedJson().put("signature", signature))

    // Signed payload: a fixed context line followed by the canonical unsigned JSON.
    fun signaturePreimage(): String =
        "ALNEMEX_CONTACT_GROWTH_DIRECT_CREATE_V1\n${unsignedCanonicalJson()}"

    /**
     * Omits signature; the defaulted operation and protocol version are still written.
     */
    private fun unsignedJson(): JSONObject = JSONObject()
        .put("capability_hash", capabilityHash)
        .put("capability_json", capabilityJson)
        .put("create_request_id", createRequestId)
        .put("created_at_millis", createdAtMillis)
        .put("expires_at_millis", expiresAtMillis)
        .put("invite_id", inviteId)
        .put("operation", operation)
        .put("owner_address", ownerAddress)
        .put("owner_public_key", ownerPublicKey)
        .put("protocol_version", protocolVersion)
}
