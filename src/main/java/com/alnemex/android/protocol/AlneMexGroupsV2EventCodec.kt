/*
 * Builds signed Groups v2 events. Each public builder fills an unsigned JSON object with trimmed
 * ids, a lowercased sender wallet, a fixed or checked type, a body_kind and its own payload, then
 * hands it to buildSignedEvent. That step copies the object, canonically encodes it, hashes the
 * encoding into event_hash and passes the same encoding to the caller's signer, attaching the
 * result as signature. Writing server_seq as null before hashing lets
 * AlneMexGroupsV2Event.canonicalPreimage, which blanks server_seq, rebuild the signed string after
 * a sequence is filled in.
 */
package com.alnemex.android.protocol

import org.json.JSONArray
import org.json.JSONObject

object AlneMexGroupsV2EventCodec {
    /**
     * Carries the group descriptor in the clear beside the encrypted body, with body_kind fixed to
     * "admin"; both lie inside the hashed and signed object.
     */
    fun buildCreateEvent(
        groupId: String,
        eventId: String,
        epochId: String,
        membershipVersion: Int,
        senderWallet: String,
        senderDeviceId: String,
        createdAtMillis: Long,
        descriptor: AlneMexGroupsV2GroupDescriptor,
        bodyCiphertext: AlneMexGroupsV2BodyCiphertext,
        publicKeyHint: String,
        signer: (String) -> String
    ): AlneMexGroupsV2Event = buildSignedEvent(
        base = JSONObject()
            .put("version", 2)
            .put("type", "group_create_v2")
            .put("group_id", groupId.trim())
            .put("event_id", eventId.trim())
            .put("server_seq", JSONObject.NULL)
            .put("epoch_id", epochId.trim())
            .put("membership_version", membershipVersion)
            .put("sender_wallet", senderWallet.trim().lowercase())
            .put("sender_device_id", senderDeviceId.trim())
            .put("created_at_millis", createdAtMillis)
            .put("body_kind", "admin")
            .put("body_ciphertext", bodyCiphertext.toJson())
            .put("group_descriptor", descriptor.toJson()),
        senderWallet = senderWallet,
        publicKeyHint = publicKeyHint,
        signer = signer
    )

    /**
     * Has the same fields as the create event except the descriptor, with type "group_msg_v2" and
     * body_kind "message".
     */
    fun buildMessageEvent(
        groupId: String,
        eventId: String,
        epochId: String,
        membershipVersion: Int,
        senderWallet: String,
        senderDeviceId: String,
        createdAtMillis: Long,
        bodyCiphertext: AlneMexGroupsV2BodyCiphertext,
        publicKeyHint: String,
        signer: (String) -> String
    ): AlneMexGroupsV2Event = buildSignedEvent(
        base = JSONObject()
            .put("version", 2)
            .put("type", "group_msg_v2")
            .put("group_id", groupId.trim())
            .put("event_id", eventId.trim())
            .put("server_seq", JSONObject.NULL)
            .put("epoch_id", epochId.trim())
            .put("membership_version", membershipVersion)
            .put("sender_wallet", senderWallet.trim().lowercase())
            .put("sender_device_id", senderDeviceId.trim())
            .put("created_at_millis", createdAtMillis)
            .put("body_kind", "message")
            .put("body_ciphertext", bodyCiphertext.toJson()),
        senderWallet = senderWallet,
        publicKeyHint = publicKeyHint,
        signer = signer
    )

    fun buildEncryptedPayloadEvent(
        type: String,
        groupId: String,
        eventId: String,
        epochId: String,
        membershipVersion: Int,
        senderWallet: String,
        senderDeviceId: String,
        createdAtMillis: Long,
        bodyKind: String,
        bodyCiphertext: AlneMexGroupsV2BodyCiphertext,
        serverVisibleMemberUpdate: Any? = null,
        publicKeyHint: String,
        signer: (String) -> String
    ): AlneMexGroupsV2Event {
        // The check runs on the trimmed type, and the trimmed value is the one stored. "
        // group_leave_v2 " passes and is written as "group_leave_v2", while "group_msg" makes
        // require throw IllegalArgumentException before anything is hashed or signed.
        val eventType = type.trim()
        require(eventType.startsWith("group_") && eventType.endsWith("_v2")) {
            "Groups v2 encrypted payload event type is invalid."
        }
        // body_kind is trimmed and lowercased, and a blank value falls back to "admin", so "
        // Message " is stored as "message".
        return buildSignedEvent(
            base = JSONObject()
                .put("version", 2)
                .put("type", eventType)
                .put("group_id", groupId.trim())
                .put("event_id", eventId.trim())
                .put("server_seq", JSONObject.NULL)
                .put("epoch_id", epochId.trim())
                .put("membership_version", membershipVersion)
                .put("sender_wallet", senderWallet.trim().lowercase())
                .put("sender_device_id", senderDeviceId.trim())
                .put("created_at_millis", createdAtMillis)
                .put("body_kind", bodyKind.trim().lowercase().ifBlank { "admin" })
                .put("body_ciphertext", bodyCiphertext.toJson())
                .apply {
                    // The member update is added only when one is given, stored as passed outside
                    // body_ciphertext. It sits in the base object, so the hash and the signature
                    // cover it.
                    if (serverVisibleMemberUpdate != null) {
                        put("server_visible_member_update", serverVisibleMemberUpdate)
                    }
                },
            senderWallet = senderWallet,
            publicKeyHint = publicKeyHint,
            signer = signer
        )
    }

    /**
     * Carries no body_ciphertext; the join-code descriptor is the only payload, with body_kind
     * "join_code".
     */
    fun buildJoinCodeEvent(
        groupId: String,
        eventId: String,
        epochId: String,
        membershipVersion: Int,
        senderWallet: String,
        senderDeviceId: String,
        createdAtMillis: Long,
        descriptor: AlneMexGroupsV2JoinCodeDescriptor,
        publicKeyHint: String,
        signer: (String) -> String
    ): AlneMexGroupsV2Event = buildSignedEvent(
        base = JSONObject()
            .put("version", 2)
            .put("type", "group_join_code_v2")
            .put("group_id", groupId.trim())
            .put("event_id", eventId.trim())
            .put("server_seq", JSONObject.NULL)
            .put("epoch_id", epochId.trim())
            .put("membership_version", membershipVersion)
            .put("sender_wallet", senderWallet.trim().lowercase())
            .put("sender_device_id", senderDeviceId.trim())
            .put("created_at_millis", createdAtMillis)
            .put("body_kind", "join_code")
            .put("join_code_descriptor", descriptor.toJson()),
        senderWallet = senderWallet,
        publicKeyHint = publicKeyHint,
        signer = signer
    )

    /**
     * reason is trimmed and lowercased before hashing, so "Member_Removed " is signed as
     * "member_removed", while key_wraps goes in as given.
     */
    fun buildEpochEvent(
        groupId: String,
        eventId: String,
        epochId: String,
        previousEpochId: String?,
        membershipVersion: Int,
        reason: String,
        keyWraps: JSONArray,
        senderWallet: String,
        senderDeviceId: String,
        createdAtMillis: Long,
        publicKeyHint: String,
        signer: (String) -> String
    ): AlneMexGroupsV2Event = buildSignedEvent(
        base = JSONObject()
            .put("version", 2)
            .put("type", "group_epoch_v2")
            .put("group_id", groupId.trim())
            .put("event_id", eventId.trim())
            .put("server_seq", JSONObject.NULL)
            .put("epoch_id", epochId.trim())
            .put("membership_version", membershipVersion)
            .put("reason", reason.trim().lowercase())
            .put("key_wraps", keyWraps)
            .put("sender_wallet", senderWallet.trim().lowercase())
            .put("sender_device_id", senderDeviceId.trim())
            .put("created_at_millis", createdAtMillis)
            .put("body_kind", "epoch")
            .apply {
                // A null or blank previous epoch id leaves the key out entirely, so the hashed
                // object for such an event has no previous_epoch_id key at all, not an empty one.
                previousEpochId?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    put("previous_epoch_id", it)
                }
            },
        senderWallet = senderWallet,
        publicKeyHint = publicKeyHint,
        signer = signer
    )

    /**
     * Writes request_id and join_code_id where the other builders write event_id, and has no
     * server_seq, epoch_id or membership_version. Because canonicalPreimage blanks server_seq only
     * when present, the hash can still be rebuilt.
     */
    fun buildJoinRequestEvent(
        groupId: String,
        requestId: String,
        joinCodeId: String,
        senderWallet: String,
        senderDeviceId: String,
        createdAtMillis: Long,
        publicKeyHint: String,
        signer: (String) -> String
    ): AlneMexGroupsV2Event = buildSignedEvent(
        base = JSONObject()
            .put("version", 2)
            .put("type", "group_join_request_v2")
            .put("group_id", groupId.trim())
            .put("request_id", requestId.trim())
            .put("join_code_id", joinCodeId.trim())
            .put("sender_wallet", senderWallet.trim().lowercase())
            .put("sender_device_id", senderDeviceId.trim())
            .put("created_at_millis", createdAtMillis)
            .put("body_kind", "join_request")
            .put("ciphertext", ""),
        senderWallet = senderWallet,
        publicKeyHint = publicKeyHint,
        signer = signer
    )

    // Hashes and signs the canonical form of the unsigned event, then attaches both.
    private fun buildSignedEvent(
        base: JSONObject,
        senderWallet: String,
        publicKeyHint: String,
        signer: (String) -> String
    ): AlneMexGroupsV2Event {
        // Copying through the text form detaches the signed object from base and from caller-owned
        // values such as keyWraps, so later changes to those cannot alter the hashed content.
        val signed = JSONObject(base.toString())
        // The encoding is taken before event_hash and signature exist, which is exactly the form
        // canonicalPreimage rebuilds by removing those two keys.
        val canonical = AlneMexGroupsV2CanonicalJson.encode(signed)
        // event_hash is the SHA-256 hex of the canonical text, while the signer below receives
        // that text itself, not the hash. publicKeyHint is stored as passed, without the trimming
        // applied to the wallet.
        signed.put("event_hash", Hashing.sha256Hex(canonical))
        // signerWallet is normalised the same way as sender_wallet, so the two compare equal.
        signed.put(
            "signature",
            AlneMexGroupsV2Signature(
                signerWallet = senderWallet.trim().lowercase(),
                publicKeyHint = publicKeyHint,
                signatureHex = signer(canonical)
            ).toJson()
        )
        // The returned event wraps the signed object itself, with no further copy.
        return AlneMexGroupsV2Event(signed)
    }
}
