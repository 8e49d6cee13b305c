/*
 * Serializes a direct-invite revoke request as canonical JSON, either without its signature for
 * the signing preimage or with the signature added. Both forms come from one private builder, so
 * they differ only by the signature key.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class DirectInviteRevokeRequestV1(
    val createdAtMillis: Long,
    val inviteId: String,
    val operation: String = "direct_invite_revoke",
    val ownerAddress: String,
    val ownerPublicKey: String,
    val protocolVersion: Int = 1,
    val revokeRequestId: String,
    val signature: String,
    val slug: String,
) {
    fun unsignedCanonicalJson(): String =
        DirectInviteJson.canonicalObject(unsignedJson())

    fun canonicalJson(): String =
        DirectInviteJson.canonicalObject(unsignedJson().put("signature", signature))

    // Domain-separated bytes that the owner signs.
    fun signaturePreimage(): String =
        DirectInviteV1.revokeDomain + "\n" + unsignedCanonicalJson()

    /**
     * Builds a new object on each call, so adding the signature in canonicalJson never changes the
     * unsigned form that gets signed.
     */
    private fun unsignedJson(): JSONObject =
        JSONObject()
            .put("created_at_millis", createdAtMillis)
            .put("invite_id", inviteId)
            .put("operation", operation)
            .put("owner_address", ownerAddress)
            .put("owner_public_key", ownerPublicKey)
            .put("protocol_version", protocolVersion)
            .put("revoke_request_id", revokeRequestId)
            .put("slug", slug)
}
