/*
 * Serializes a group join code descriptor into a JSON object with snake_case keys. Required
 * strings are trimmed and the wallet lowercased; missing nullable numbers and a blank web URL are
 * written as explicit JSON nulls, while the title, epoch, version and key fields are left out when
 * absent.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

data class AlneMexGroupsV2JoinCodeDescriptor(
    val groupId: String,
    val joinCodeId: String,
    val mode: AlneMexGroupsV2JoinAdmissionMode,
    val titleHint: String? = null,
    val createdByWallet: String,
    val createdAtMillis: Long,
    val expiresAtMillis: Long? = null,
    val revokedAtMillis: Long? = null,
    val maxUses: Int? = null,
    val webUrl: String? = null,
    val epochId: String? = null,
    val membershipVersion: Int? = null,
    val epochKeyBase64Url: String? = null,
    val capabilityHash: String,
    val descriptorSignature: String
) {
    /**
     * Builds a new object on each call, and writes the mode through its wireValue.
     */
    fun toJson(): JSONObject {
        val base = JSONObject()
            .put("group_id", groupId.trim())
            .put("join_code_id", joinCodeId.trim())
            .put("mode", mode.wireValue)
            .put("created_by_wallet", createdByWallet.trim().lowercase())
            .put("created_at_millis", createdAtMillis)
            .put("expires_at_millis", expiresAtMillis ?: JSONObject.NULL)
            .put("revoked_at_millis", revokedAtMillis ?: JSONObject.NULL)
            .put("max_uses", maxUses ?: JSONObject.NULL)
            .put("web_url", webUrl?.trim()?.takeIf { it.isNotEmpty() } ?: JSONObject.NULL)
            .put("capability_hash", capabilityHash.trim())
            .put("descriptor_signature", descriptorSignature.trim())
        // Blank hints are omitted rather than sent as null, so a title of "  " adds no title_hint
        // key.
        titleHint?.trim()?.takeIf { it.isNotEmpty() }?.let {
            base.put("title_hint", it)
        }
        epochId?.trim()?.takeIf { it.isNotEmpty() }?.let {
            base.put("epoch_id", it)
        }
        // A version of 0 or below is dropped, while 3 writes membership_version 3.
        membershipVersion?.takeIf { it > 0 }?.let {
            base.put("membership_version", it)
        }
        epochKeyBase64Url?.trim()?.takeIf { it.isNotEmpty() }?.let {
            base.put("epoch_key_base64_url", it)
        }
        return base
    }
}
