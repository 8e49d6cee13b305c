/*
 * Builds the wire JSON for a direct-invite claim and the text that gets signed. unsignedJson
 * collects every field except signature. unsignedCanonicalJson and signaturePreimage are built
 * from that unsigned object, so the signature covers all the other fields. canonicalJson adds the
 * signature afterwards.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class DirectInviteClaimRequestV1(
    val bootstrapCiphertextHash: String,
    val claimId: String,
    val claimantAddress: String,
    val claimantPublicKey: String,
    val createdAtMillis: Long,
    val inviteId: String,
    val operation: String = "direct_invite_claim",
    val protocolVersion: Int = 1,
    val signature: String,
    val slug: String,
) {
    fun unsignedCanonicalJson(): String = DirectInviteJson.canonicalObject(unsignedJson())

    /**
     * Each call gets a fresh object from unsignedJson, so adding the signature here never changes
     * the unsigned form.
     */
    fun canonicalJson(): String =
        DirectInviteJson.canonicalObject(unsignedJson().put("signature", signature))

    /**
     * The preimage is a fixed tag line, then a newline, then the unsigned canonical JSON.
     */
    fun signaturePreimage(): String =
        "ALNEMEX_CONTACT_GROWTH_DIRECT_CLAIM_V1\n" + unsignedCanonicalJson()

    private fun unsignedJson(): JSONObject =
        JSONObject()
            .put("bootstrap_ciphertext_hash", bootstrapCiphertextHash)
            .put("claim_id", claimId)
            .put("claimant_address", claimantAddress)
            .put("claimant_public_key", claimantPublicKey)
            .put("created_at_millis", createdAtMillis)
            .put("invite_id", inviteId)
            .put("operation", operation)
            .put("protocol_version", protocolVersion)
            .put("slug", slug)
}
