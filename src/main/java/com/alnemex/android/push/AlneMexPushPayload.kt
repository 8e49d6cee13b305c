/*
 * Turns a push data map into a typed payload and answers questions about it for display and
 * routing. fromData cleans every field with cleanOrNull, accepts several key spellings for many
 * fields and lowercases the type. It returns null unless the map carries a reference the app can
 * act on. The instance methods then derive a notification key, a title and a notify decision, and
 * classify the payload as presence or receipt from the stored type. formatAddress shortens
 * addresses for titles.
 */
package com.alnemex.android.push

/**
 * Trims the value and treats empty text, or the words "null" and "undefined" in any case, as
 * absent. For example, " NULL " and "  " both become null, while " abc " becomes "abc".
 */
internal fun String?.cleanOrNull(): String? = this?.trim()?.takeIf {
    it.isNotEmpty() && !it.equals("null", true) && !it.equals("undefined", true)
}

data class AlneMexPushPayload(
    val type: String,
    val txId: String?,
    val sender: String?,
    val postId: String?,
    val actorDisplayName: String?,
    val body: String?,
    val previewText: String?,
    val amount: String? = null,
    val amountSompi: String? = null,
    val timestamp: String?,
    val smokeId: String?,
    val hintBlob: String?,
    val contextualPayload: String?,
    val contextualAlias: String? = null,
    val recipientAddress: String? = null,
    val targetTxId: String? = null,
    val receiptState: String? = null,
    val ownerAddress: String? = null,
    val updatedAtMs: String? = null,
    val avatarThumbnailBase64: String? = null,
    val avatarEmoji: String? = null,
    val toWallet: String? = null,
    val groupId: String? = null,
    val eventId: String? = null,
    val groupName: String? = null,
) {
    /**
     * Uses the first non-blank value among txId, smokeId, postId and targetTxId, so a payload with
     * no txId but smokeId "s1" gets the key "s1". Failing those, avatar changes are keyed on owner
     * (or sender) and update time (or timestamp).
     */
    fun getNotificationKey(): String =
        listOfNotNull(txId, smokeId, postId, targetTxId).firstOrNull { !it.isNullOrBlank() }
            ?: if (type == "profile_avatar_changed") {
                "profile_avatar:${(ownerAddress ?: sender).orEmpty()}:${(updatedAtMs ?: timestamp).orEmpty()}"
            } else {
                // Every other type is keyed on type and timestamp, for example "handshake:" when
                // the timestamp is null.
                type + ":" + (timestamp ?: "")
            }

    /**
     * Sender-based titles shorten the address with formatAddress. Every type falls back to "AlneMex"
     * when no usable name is present.
     */
    fun title(): String =
        when (type) {
            "contact_request",
            "payment",
            "pdf",
            "file",
            "audio",
            "image",
            "media",
            "photo",
            "video",
            "voice",
            "contextual",
            ->
                sender.cleanOrNull()
                    ?.let(::formatAddress)
                    ?: "AlneMex"

            "pulse_reply" ->
                actorDisplayName.cleanOrNull()
                    ?: sender.cleanOrNull()?.let(::formatAddress)
                    ?: "AlneMex"

            "profile_avatar_changed" ->
                sender.cleanOrNull()?.let(::formatAddress)
                    ?: ownerAddress.cleanOrNull()?.let(::formatAddress)
                    ?: "AlneMex"

            "alnemex_fcm_smoke",
            -> "AlneMex"

            else -> "AlneMex"
        }

    /**
     * The types listed as false give the same answer as the else branch. Any unlisted type,
     * including presence and receipt types, does not notify.
     */
    fun shouldNotify(): Boolean =
        when (type) {
            "contact_request",
            "pulse_reply",
            "payment",
            "pdf",
            "file",
            "audio",
            "image",
            "media",
            "photo",
            "video",
            "voice",
            "profile_avatar_changed",
            "alnemex_fcm_smoke",
            "contextual",
            -> true
            "handshake",
            "contextual_control",
            -> false
            else -> false
        }

    /**
     * Presence depends only on whether fromWireType maps the type, which is the same test fromData
     * uses.
     */
    fun isPresence(): Boolean = AlneMexPresenceKind.fromWireType(type) != null

    /**
     * Only these two exact types count. Parsing accepts any type starting with "alnemex_receipt_".
     */
    fun isDirectReceiptHint(): Boolean =
        type == "alnemex_receipt_received_v1" ||
            type == "alnemex_receipt_read_v1"

    companion object {
        fun fromData(data: Map<String, String>): AlneMexPushPayload? {
            // lowercase() uses the invariant locale, so "Payment" becomes "payment". A missing or
            // cleaned-away type rejects the whole map.
            val type = data["type"].cleanOrNull()?.lowercase() ?: return null
            val txId = data["tx_id"].cleanOrNull()
            val smokeId = data["smoke_id"].cleanOrNull()
            val postId = data["post_id"].cleanOrNull()
            val jointHintBlob = data["hint_blob"].cleanOrNull()
            // The "payload" key wins over "contextual_payload" when both are present.
            val contextualPayload = data["payload"].cleanOrNull()
                ?: data["contextual_payload"].cleanOrNull()
            val isPresence = AlneMexPresenceKind.fromWireType(type) != null
            // The first non-null of the three spellings wins, so "target_tx_id" takes precedence
            // over "target".
            val targetTxId = data["target_tx_id"].cleanOrNull()
                ?: data["targetTxId"].cleanOrNull()
                ?: data["target"].cleanOrNull()
            val receiptState = data["receipt_state"].cleanOrNull()
                ?: data["receiptState"].cleanOrNull()
                ?: data["state"].cleanOrNull()
            // Pushes without anything the app can act on are dropped.
            val hasActionableRefs =
                txId != null ||
                    smokeId != null ||
                    (type == "pulse_reply" && postId != null) ||
                    (type == "contact_request" && jointHintBlob != null) ||
                    (
                        isPresence &&
                            data["sender"].cleanOrNull() != null &&
                            data["timestamp"].cleanOrNull() != null
                    ) ||
                    (type.startsWith("alnemex_receipt_") && data["sender"].cleanOrNull() != null && targetTxId != null) ||
                    (type == "profile_avatar_changed" &&
                        (data["owner_address"].cleanOrNull() ?: data["ownerAddress"].cleanOrNull() ?: data["sender"].cleanOrNull()) != null &&
                        (data["updated_at_ms"].cleanOrNull() ?: data["updatedAtMs"].cleanOrNull() ?: data["timestamp"].cleanOrNull()) != null) ||
                    (data["sender"].cleanOrNull() != null &&
                        contextualPayload != null) ||
                    (
                        type == "contextual" &&
                            data["sender"].cleanOrNull() != null &&
                            targetTxId != null &&
                            (
                                data["alias"].cleanOrNull()
                                    ?: data["contextual_alias"].cleanOrNull()
                                    ?: data["contextualAlias"].cleanOrNull()
                                    ?: data["route_alias"].cleanOrNull()
                                    ?: data["routeAlias"].cleanOrNull()
                                ) != null
                    ) ||
                    (type == "payment" && data["sender"].cleanOrNull() != null && targetTxId != null)
            // As an example, {"type":"Payment","sender":"a","target":"b"} passes through the
            // payment clause. A map with only type and sender matches no clause, because each
            // sender-based clause also needs a timestamp, target, payload or update time, so it
            // returns null. A sender plus a contextual payload is accepted for any type.
            if (!hasActionableRefs) return null
            // recipientAddress tries six spellings, while toWallet reads only "to_wallet". A map
            // using "toWallet" therefore fills recipientAddress but leaves toWallet null, and
            // validateModernControlEnvelope reads toWallet.
            return AlneMexPushPayload(
                type = type,
                txId = txId,
                sender = data["sender"].cleanOrNull(),
                postId = postId,
                actorDisplayName = data["actor_display_name"].cleanOrNull(),
                body = data["body"].cleanOrNull(),
                previewText = data["preview_text"].cleanOrNull(),
                amount = data["amount"].cleanOrNull(),
                amountSompi = data["amount_sompi"].cleanOrNull()
                    ?: data["amountSompi"].cleanOrNull(),
                timestamp = data["timestamp"].cleanOrNull(),
                smokeId = smokeId,
                hintBlob = jointHintBlob,
                contextualPayload = contextualPayload,
                contextualAlias = data["alias"].cleanOrNull()
                    ?: data["contextual_alias"].cleanOrNull()
                    ?: data["contextualAlias"].cleanOrNull()
                    ?: data["route_alias"].cleanOrNull()
                    ?: data["routeAlias"].cleanOrNull(),
                recipientAddress = data["to_wallet"].cleanOrNull()
                    ?: data["toWallet"].cleanOrNull()
                    ?: data["recipient_address"].cleanOrNull()
                    ?: data["recipientAddress"].cleanOrNull()
                    ?: data["receiver_wallet"].cleanOrNull()
                    ?: data["receiverWallet"].cleanOrNull(),
                targetTxId = targetTxId,
                receiptState = receiptState,
                ownerAddress = data["owner_address"].cleanOrNull() ?: data["ownerAddress"].cleanOrNull(),
                updatedAtMs = data["updated_at_ms"].cleanOrNull() ?: data["updatedAtMs"].cleanOrNull(),
                avatarThumbnailBase64 = data["avatar_thumb_b64"].cleanOrNull() ?: data["avatarThumbnailBase64"].cleanOrNull(),
                avatarEmoji = data["emoji"].cleanOrNull()
                    ?: data["avatar_emoji"].cleanOrNull()
                    ?: data["avatarEmoji"].cleanOrNull(),
                toWallet = data["to_wallet"].cleanOrNull(),
            )
        }

        /**
         * Strips a leading "kaspa:" and keeps text of 14 characters or fewer whole. A 20-character
         * remainder keeps its first 8 and last 4 characters joined by "...", giving 15 characters.
         */
        private fun formatAddress(value: String): String {
            val clean = value.trim().removePrefix("kaspa:")
            return if (clean.length <= 14) clean else clean.take(8) + "..." + clean.takeLast(4)
        }
    }
}
