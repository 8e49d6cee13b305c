/*
 * Describes a receipt verification request and serializes it through
 * DirectInviteJson.canonicalObject with snake_case keys; operation and version default to fixed
 * protocol values.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class DirectInviteReceiptVerifyRequestV1(
    val operation: String = "direct_invite_receipt_verify",
    val protocolVersion: Int = 1,
    val receipt: DirectInviteClaimReceiptV1,
    val slug: String,
) {
    fun canonicalJson(): String = DirectInviteJson.canonicalObject(
        JSONObject()
            .put("operation", operation)
            .put("protocol_version", protocolVersion)
            .put("receipt", receipt.toJson())
            .put("slug", slug)
    )
}
