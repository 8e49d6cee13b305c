/*
 * Represents the outer version-2 contact request, which carries request, invite and address
 * identifiers, a transport, an encrypted payload and a sender signature. canonicalJson writes
 * these fields under fixed snake_case keys together with the kind and version constants.
 * signableCanonicalJson gives the same output without the signature. parse rejects input whose
 * version or kind differs from those constants, accepts snake_case or camelCase keys, and returns
 * null when any required field is missing.
 */
package com.alnemex.android.protocol

import java.util.Locale
import org.json.JSONObject

data class ContactRequestV2Envelope(
    val requestId: String,
    val inviteId: String,
    val fromAddress: String,
    val toAddress: String,
    val transport: String,
    val createdAtMillis: Long,
    val encryptedPayload: String,
    val senderSignature: String
) {
    /**
     * The transport is lowercased with Locale.US so that the device locale cannot change its
     * characters. Both addresses are passed through normalizedAddressForInvite before they are
     * written.
     */
    fun canonicalJson(includeSignature: Boolean = true): String {
        val payload = JSONObject()
            .put("created_at_ms", createdAtMillis)
            .put("encrypted_payload", encryptedPayload.trim())
            .put("from_address", fromAddress.normalizedAddressForInvite())
            .put("invite_id", inviteId.trim())
            .put("kind", kind)
            .put("request_id", requestId.trim())
            .put("to_address", toAddress.normalizedAddressForInvite())
            .put("transport", transport.trim().lowercase(Locale.US))
            .put("v", version)
        // With includeSignature set to false, the output differs from the full form only by the
        // missing sender_signature key.
        if (includeSignature) payload.put("sender_signature", senderSignature.trim())
        return contactInviteCanonicalJson(payload)
    }

    fun signableCanonicalJson(): String = canonicalJson(includeSignature = false)

    companion object {
        const val version: Int = 2
        // parse compares this value after lowercasing, and canonicalJson always writes it exactly
        // as it is declared here.
        const val kind: String = "contact_request_v2"

        fun parse(rawJson: String?): ContactRequestV2Envelope? {
            val root = runCatching { JSONObject(rawJson?.trim().orEmpty()) }.getOrNull() ?: return null
            // The v key takes precedence over version. If neither key is present, optInt returns
            // 0, so the check on the next line rejects the input.
            val parsedVersion = root.optInt("v", root.optInt("version"))
            if (parsedVersion != version) return null
            // The kind comparison ignores case, so an input of CONTACT_REQUEST_V2 is accepted.
            if (root.optCleanString("kind")?.lowercase(Locale.US) != kind) return null
            return ContactRequestV2Envelope(
                requestId = root.optCleanString("request_id") ?: root.optCleanString("requestId") ?: return null,
                inviteId = root.optCleanString("invite_id") ?: root.optCleanString("inviteId") ?: return null,
                fromAddress = root.optCleanString("from_address") ?: root.optCleanString("fromAddress") ?: return null,
                toAddress = root.optCleanString("to_address") ?: root.optCleanString("toAddress") ?: return null,
                transport = root.optCleanString("transport")?.lowercase(Locale.US) ?: "chain",
                createdAtMillis = root.optInviteLongOrNull("created_at_ms") ?: root.optInviteLongOrNull("createdAtMillis") ?: 0L,
                encryptedPayload = root.optCleanString("encrypted_payload") ?: root.optCleanString("encryptedPayload") ?: return null,
                senderSignature = root.optCleanString("sender_signature") ?: root.optCleanString("senderSignature") ?: return null
            )
        }
    }
}
