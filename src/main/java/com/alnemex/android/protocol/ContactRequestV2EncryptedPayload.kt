/*
 * Holds the sender details carried inside a version-2 contact request and converts them to and
 * from JSON. canonicalJson writes fixed snake_case keys, trims the text fields and caps the
 * message at 500 characters, then passes the object to contactInviteCanonicalJson. parse reads
 * either snake_case or camelCase keys and returns null when the JSON is malformed or a required
 * field is absent.
 */
package com.alnemex.android.protocol

import org.json.JSONArray
import org.json.JSONObject

data class ContactRequestV2EncryptedPayload(
    val fromDisplayName: String,
    val fromAvatarRef: String? = null,
    val requestMessage: String? = null,
    val fromIdentityPubkey: String,
    val replyRouteAliases: List<String> = emptyList(),
    val capabilities: List<String> = emptyList(),
    val inviteSnapshotHash: String,
    val createdAtMillis: Long
) {
    /**
     * Any change to a key name, or to which fields get trimmed, changes this output for the same
     * data, so the keys must stay in step with the ones parse reads.
     */
    fun canonicalJson(): String {
        val payload = JSONObject()
            .put("capabilities", JSONArray(capabilities.normalizedList()))
            .put("created_at_ms", createdAtMillis)
            .put("from_display_name", fromDisplayName.trim())
            .put("from_identity_pubkey", fromIdentityPubkey.trim())
            .put("invite_snapshot_hash", inviteSnapshotHash.trim())
            .put("reply_route_aliases", JSONArray(replyRouteAliases.normalizedList()))
        // The avatar and message keys are added only when cleanOrNull returns a value, so those
        // keys can be absent from the output.
        fromAvatarRef.cleanOrNull()?.let { payload.put("from_avatar_ref", it) }
        // The message keeps only its first 500 characters, the same cap parse applies, so a parse
        // followed by canonicalJson stays within it.
        requestMessage.cleanOrNull()?.let { payload.put("request_message", it.take(500)) }
        return contactInviteCanonicalJson(payload)
    }

    companion object {
        /**
         * The display name, identity key and snapshot hash are required: if neither spelling of a
         * key yields a value, the whole parse returns null. A missing timestamp becomes 0 instead.
         */
        fun parse(rawJson: String?): ContactRequestV2EncryptedPayload? {
            // runCatching turns any JSONObject constructor failure into a null result instead of
            // an exception, including the failure for null or blank input.
            val root = runCatching { JSONObject(rawJson?.trim().orEmpty()) }.getOrNull() ?: return null
            return ContactRequestV2EncryptedPayload(
                fromDisplayName = root.optCleanString("from_display_name") ?: root.optCleanString("fromDisplayName") ?: return null,
                fromAvatarRef = root.optCleanString("from_avatar_ref") ?: root.optCleanString("fromAvatarRef"),
                requestMessage = (root.optCleanString("request_message") ?: root.optCleanString("requestMessage"))?.take(500),
                fromIdentityPubkey = root.optCleanString("from_identity_pubkey") ?: root.optCleanString("fromIdentityPubkey") ?: return null,
                replyRouteAliases = root.optStringArray("reply_route_aliases", "replyRouteAliases"),
                capabilities = root.optStringArray("capabilities"),
                inviteSnapshotHash = root.optCleanString("invite_snapshot_hash") ?: root.optCleanString("inviteSnapshotHash") ?: return null,
                createdAtMillis = root.optInviteLongOrNull("created_at_ms") ?: root.optInviteLongOrNull("createdAtMillis") ?: 0L
            )
        }
    }
}
