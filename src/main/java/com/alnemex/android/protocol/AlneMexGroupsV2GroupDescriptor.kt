/*
 * Holds a group's id, title, creator wallet and default transport, and turns them into a JSON
 * object with snake_case keys.
 */
package com.alnemex.android.protocol

import org.json.JSONException
import org.json.JSONObject

data class AlneMexGroupsV2GroupDescriptor(
    val groupId: String,
    val title: String,
    val createdByWallet: String,
    val defaultTransport: String,
) {
    /**
     * All four values are trimmed, and the wallet and transport are also lowercased, so " Ab "
     * becomes "ab".
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("group_id", groupId.trim())
        .put("title", title.trim())
        .put("created_by_wallet", createdByWallet.trim().lowercase())
        .put("default_transport", defaultTransport.trim().lowercase())
}
