/*
 * Builds the canonical plaintext of a group-creation message as a sorted-key JSON object tagged
 * group_create_v2.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class AlneMexGroupsV2CreateBody(
    val groupId: String,
    val title: String,
    val createdByWallet: String,
    val defaultTransport: String
) {
    /**
     * The wallet and transport are trimmed and lowercased so case or stray spaces cannot change
     * the encoded text. The group id and title pass through unchanged.
     */
    fun plaintext(): String {
        return AlneMexGroupsV2CanonicalJson.encode(
            JSONObject()
                .put("type", "group_create_v2")
                .put("group_id", groupId)
                .put("title", title)
                .put("created_by_wallet", createdByWallet.trim().lowercase())
                .put("default_transport", defaultTransport.trim().lowercase())
        )
    }
}
