package com.alnemex.android.protocol

import org.json.JSONObject

/**
 * The claimant's sealed bootstrap with the signed claim and the service receipt that bind it.
 */
data class DirectInviteOwnerHandoffV1(
    val bootstrapCiphertextBase64Url: String,
    val receipt: DirectInviteClaimReceiptV1,
    val signedClaim: DirectInviteClaimRequestV1,
) {
    internal fun toJson(): JSONObject =
        JSONObject()
            .put("bootstrap_ciphertext_base64url", bootstrapCiphertextBase64Url)
            .put("receipt", receipt.toJson())
            .put("signed_claim", JSONObject(signedClaim.canonicalJson()))
}
