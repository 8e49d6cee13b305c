/*
 * Holds a claim receipt with its signature and serialises all seven fields, raw through toJson or
 * via DirectInviteJson.canonicalObject.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class DirectInviteClaimReceiptV1(
    val algorithm: String,
    val claimHash: String,
    val claimedAtMillis: Long,
    val keyId: String,
    val receiptId: String,
    val signature: String,
    val status: String,
) {
    fun canonicalJson(): String = DirectInviteJson.canonicalObject(toJson())

    /**
     * Keys go in alphabetical order, and the signature is included, so canonicalJson covers it
     * too.
     */
    internal fun toJson(): JSONObject =
        JSONObject()
            .put("algorithm", algorithm)
            .put("claim_hash", claimHash)
            .put("claimed_at_millis", claimedAtMillis)
            .put("key_id", keyId)
            .put("receipt_id", receiptId)
            .put("signature", signature)
            .put("status", status)
}
